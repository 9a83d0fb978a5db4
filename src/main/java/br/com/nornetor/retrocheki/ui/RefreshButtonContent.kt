/*
 * Lays out a compact refresh control inside the caller's row: a small icon, a short gap and a
 * label, all tinted with the accent colour the caller passes in.
 */
package br.com.nornetor.retrocheki.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.RefreshButtonContent(accent: Color) {
    // The content description is null, so the icon has no label of its own; the text beside it
    // carries the meaning.
    Icon(Icons.Rounded.Refresh, null, Modifier.size(16.dp), tint = accent)
    Spacer(Modifier.width(4.dp))
    // Font size is fixed at 12sp to match the 16dp icon.
    Text("Atualizar", color = accent, fontSize = 12.sp)
}
