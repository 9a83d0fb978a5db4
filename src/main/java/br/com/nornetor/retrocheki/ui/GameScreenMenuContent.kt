/*
 * Draws the in-game pause menu as a padded column with a bold white title and seven rows from
 * activity.MenuRow, each wired to one callback. The function keeps no state of its own, so every
 * label depends only on its parameters.
 */
package br.com.nornetor.retrocheki.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun GameScreenMenuContent(
    title: String,
    activity: GameActivity,
    onResume: () -> Unit,
    onSave: () -> Unit,
    onLoad: () -> Unit,
    fillScreen: Boolean,
    onToggleAspect: () -> Unit,
    smoothFilter: Boolean,
    onToggleSmooth: () -> Unit,
    onReset: () -> Unit,
    onExit: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text = title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // The resume row and the exit row get their own colors, and every other row shares one
        // neutral color.
        activity.MenuRow("Continuar jogo", Color(0xFF3DA9FC), onResume)
        activity.MenuRow("Salvar jogo", Color(0xFF1E293B), onSave)
        activity.MenuRow("Carregar jogo salvo", Color(0xFF1E293B), onLoad)
        // With fillScreen true the row shows the full-screen 16:9 label. The label only changes
        // when the caller recomposes with the new flag after onToggleAspect.
        activity.MenuRow(if (fillScreen) "Tela: Cheia (16:9)" else "Tela: Original (4:3)", Color(0xFF1E293B), onToggleAspect)
        // This label follows smoothFilter in the same way, through onToggleSmooth.
        activity.MenuRow(if (smoothFilter) "Imagem: Suave" else "Imagem: Nítida (Pixel)", Color(0xFF1E293B), onToggleSmooth)
        activity.MenuRow("Reiniciar jogo", Color(0xFF1E293B), onReset)
        activity.MenuRow("Sair para a lista", Color(0xFF7F1D1D), onExit)
    }
}
