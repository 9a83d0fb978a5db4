package br.com.nornetor.retrocheki.data

/**
 * Snapshot from analyze: model, cores, RAM in GiB, tier 1–3, summary.
 */
data class DeviceProfile(
    val modelName: String,
    val cpuCores: Int,
    val ramGb: Double,
    val tier: Int,
    val summary: String
)
