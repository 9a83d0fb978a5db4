/*
 * Classifies the device into tier 1 to 3 from its total RAM, CPU core count and build hardware
 * strings, and writes a matching summary. It then maps each console to a performance level from
 * that tier. analyze must run first to build the DeviceProfile, and evaluate reads only that
 * profile's tier.
 */
package br.com.nornetor.retrocheki.data

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import br.com.nornetor.retrocheki.model.ConsoleSystem

/**
 * Informações do aparelho e a quais consoles ele roda liso, decidindo o nível de
 * desempenho mostrado por console.
 */
object DeviceAdvisor {

    fun analyze(context: Context): DeviceProfile {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        // totalMem is in bytes, so 8,589,934,592 bytes becomes 8.0 here.
        val totalMemoryGb = memoryInfo.totalMem.toDouble() / (1024.0 * 1024.0 * 1024.0)
        val cpuCores = Runtime.getRuntime().availableProcessors()
        // The text is lowercased so the chipset substring checks ignore case.
        val chipsetText = "${Build.HARDWARE} ${Build.BOARD} ${Build.MODEL}".lowercase()

        // Faixa de 1 (entrada) a 3 (topo).
        val tier = when {
            // Topo: muita memória, 8 núcleos e chip fora das famílias sdm6 e msm89.
            totalMemoryGb >= 7.5 && cpuCores >= 8 &&
                !chipsetText.contains("sdm6") && !chipsetText.contains("msm89") -> 3

            // Intermediário.
            totalMemoryGb >= 3.5 && cpuCores >= 6 -> 2

            // Entrada.
            else -> 1
        }

        // Example: 6.0 GiB with 8 cores reaches tier 2. 8.0 GiB with 6 cores fails tier 3 on core
        // count and also lands in tier 2.
        val summary = when {
            tier == 3 -> "Seu aparelho tem ótimo desempenho e roda todos os consoles disponíveis com folga."
            tier == 2 -> "Seu aparelho roda liso Super Nintendo, PlayStation 1, Fliperama, Dreamcast e a maioria dos jogos de PSP."
            else -> "Recomendado para Super Nintendo, Fliperama e PlayStation 1. Consoles 3D mais novos podem ficar lentos."
        }

        return DeviceProfile(
            modelName = Build.MODEL.replace("_", " "),
            cpuCores = cpuCores,
            ramGb = totalMemoryGb,
            tier = tier,
            summary = summary
        )
    }

    /**
     * The when covers every ConsoleSystem with no else branch, so a new console needs a branch
     * here. Only tier 1 drops Dreamcast and PSP to MODERADO.
     */
    fun evaluate(system: ConsoleSystem, profile: DeviceProfile): PerformanceLevel = when (system) {
        ConsoleSystem.SNES -> PerformanceLevel.FLUIDO
        ConsoleSystem.NEOGEO -> PerformanceLevel.FLUIDO
        ConsoleSystem.PS1 -> PerformanceLevel.FLUIDO
        ConsoleSystem.DREAMCAST -> if (profile.tier >= 2) PerformanceLevel.FLUIDO else PerformanceLevel.MODERADO
        ConsoleSystem.PSP -> when (profile.tier) {
            2, 3 -> PerformanceLevel.FLUIDO
            else -> PerformanceLevel.MODERADO
        }
    }
}
