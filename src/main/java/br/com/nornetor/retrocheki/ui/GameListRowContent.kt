/*
 * Renders one row of a lazy game list, looked up by index in items, as a clickable, focusable line
 * with the title, an optional favorite star and, for the active game, a play icon. Rows share
 * selectedGameId: focusing or clicking a row writes its id there. Only the row whose id matches
 * activeGame launches on click. Font size follows config.projectorMode.
 */
package br.com.nornetor.retrocheki.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.nornetor.retrocheki.data.RetroChekiConfig
import br.com.nornetor.retrocheki.model.GameItem

/**
 * activeGame may be null, and then no row is drawn as active. selectedGameId is owned by the
 * caller and is written from every row.
 */
internal class GameListRowContent(
    private val items: List<GameItem>,
    private val activeGame: GameItem?,
    private val accent: Color,
    private val onLaunchGame: (GameItem) -> Unit,
    private val selectedGameId: MutableState<String?>,
    private val config: RetroChekiConfig
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Rows are matched to the active game by id, not by comparing the objects themselves.
        val isActive = item.id == activeGame?.id

        // Keyed on item, so a row reused for a different game at the same index gets a fresh
        // lambda. Losing focus is ignored, so the last focused row stays selected.
        val selectGameOnFocus: (FocusState) -> Unit = remember(item) {
            { state: FocusState ->
                if (state.isFocused) {
                    selectedGameId.value = item.id
                }
            }
        }
        // Clicking is two-step. If A is active and B is clicked, only selectedGameId becomes B's
        // id. onLaunchGame runs only when the clicked row is already the active one.
        val launchGameOnClick: () -> Unit = remember(isActive, onLaunchGame, item) {
            {
                if (isActive) {
                    onLaunchGame(item)
                } else {
                    selectedGameId.value = item.id
                }
            }
        }

        // onFocusChanged sits before focusable so it sees this row's focus. Padding comes last, so
        // the background, border and click area all include the padded space. Inactive rows get a
        // 0.dp transparent border.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(9.dp))
                .background(if (isActive) accent.copy(alpha = 0.22f) else Color.Transparent)
                .border(if (isActive) 1.dp else 0.dp, if (isActive) accent else Color.Transparent, RoundedCornerShape(9.dp))
                .onFocusChanged(selectGameOnFocus)
                .focusable()
                .clickable(onClick = launchGameOnClick)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                text = item.title,
                modifier = Modifier.weight(1f),
                color = if (isActive) Color.White else Color(0xFFCBD5E1),
                fontSize = if (config.projectorMode) 16.sp else 14.sp,
                fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // The spacer is added only with the star, keeping it apart from the play icon or the
            // row end.
            if (config.favorites.contains(item.id)) {
                Icon(Icons.Rounded.Star, null, Modifier.size(16.dp), tint = Color(0xFFF59E0B))
                Spacer(Modifier.width(6.dp))
            }
            if (isActive) {
                Icon(Icons.Rounded.PlayArrow, null, Modifier.size(18.dp), tint = accent)
            }
        }
    }

}
