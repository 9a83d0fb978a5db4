/*
 * Parses a hex color string into a Compose Color, returning the given fallback when Android's
 * parser throws.
 */
package br.com.nornetor.retrocheki.data

import androidx.compose.ui.graphics.Color

internal fun parseHexColor(hex: String, fallback: Color): Color {
    return try {
        Color(android.graphics.Color.parseColor(hex))
    } catch (e: Exception) {
        fallback
    }
}
