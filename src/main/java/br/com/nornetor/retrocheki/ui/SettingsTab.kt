/*
 * Lists the settings tabs, each pairing a display label with an icon; entries keep declaration
 * order.
 */
package br.com.nornetor.retrocheki.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudDownload
import androidx.compose.material.icons.rounded.Memory
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.SportsEsports
import androidx.compose.material.icons.rounded.Tv
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Labels are free text, separate from the constant names, so relabelling a tab leaves its constant
 * and ordinal unchanged.
 */
enum class SettingsTab(val label: String, val icon: ImageVector) {
    LOJA_TEMAS("Loja de Temas", Icons.Rounded.Palette),
    DOWNLOADS("Capas e Motores", Icons.Rounded.CloudDownload),
    JOGOS("Vídeo e Projetor", Icons.Rounded.Tv),
    CONTROLES("Controles", Icons.Rounded.SportsEsports),
    SISTEMA("Meu Celular", Icons.Rounded.Memory)
}
