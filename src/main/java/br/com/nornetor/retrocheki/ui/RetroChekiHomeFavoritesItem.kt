/*
 * Draws the Favoritos chip of the home category row and switches the shared category to favorites
 * on click. It reads selectedCategory on every composition and writes both selectedCategory and
 * selectedGameId, the same pair RetroChekiHomeSystemSelect writes. As a result, the chip's colors
 * follow whichever control changed the category last.
 */
package br.com.nornetor.retrocheki.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.nornetor.retrocheki.data.RetroChekiConfig

internal class RetroChekiHomeFavoritesItem(
    private val surface: Color,
    private val selectedCategory: MutableState<String>,
    private val selectedGameId: MutableState<String?>,
    private val config: RetroChekiConfig
) {
    
    @Composable
    fun LazyItemScope.Content() {
        // Selected only for the exact string "favorites"; any other value, such as a system id,
        // keeps the plain colors.
        val favoritesSelected = selectedCategory.value == "favorites"
        val favoriteBackground = if (favoritesSelected) Color(0xFFF59E0B) else surface

        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(11.dp))
                .background(favoriteBackground)
                .clickable {
                    selectedCategory.value = "favorites"
                    selectedGameId.value = null
                }
                .padding(horizontal = 14.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The selected background color doubles as the unselected star tint, and when selected
            // the icon and text share one color.
            Icon(
                Icons.Rounded.Star,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = if (favoritesSelected) Color(0xFF090D16) else Color(0xFFF59E0B)
            )
            Spacer(Modifier.width(6.dp))
            // Shows the favorites count, e.g. three entries in config.favorites give "Favoritos
            // 3".
            Text(
                text = "Favoritos ${config.favorites.size}",
                color = if (favoritesSelected) Color(0xFF090D16) else Color(0xFFE2E8F0),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
