/*
 * Renders one console entry of a lazy list as a rounded pill showing the console's name and its
 * game count, and uses the accent background when that console is the selected category. A click
 * passes the console and the shared category and game selection states to selectConsole, so
 * the row's look follows whatever those states then hold.
 */
package br.com.nornetor.retrocheki.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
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
import br.com.nornetor.retrocheki.data.StoreTheme
import br.com.nornetor.retrocheki.model.ConsoleSystem
import br.com.nornetor.retrocheki.model.GameItem

/**
 * The mutable states are shared with the caller, and reading them inside invoke makes this row
 * recompose when they change.
 */
class ConsoleListItemContent(
    private val items: List<ConsoleSystem>,
    private val activeTheme: StoreTheme,
    private val surface: Color,
    private val library: MutableState<Map<ConsoleSystem, List<GameItem>>>,
    private val selectedCategory: MutableState<String?>,
    private val selectedGameId: MutableState<String?>,
    private val config: RetroChekiConfig,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        scope.run {
        val console = items[index]
        // Consoles missing from the library map show 0 instead of failing.
        val count = library.value[console]?.size ?: 0
        val active = selectedCategory.value == console.id
        // The row uses the console's own color only if the theme opts in, and otherwise uses one
        // theme-wide accent.
        val accent = if (activeTheme.useConsoleAccent) console.accentColor else activeTheme.accent

        // Clip comes before background and clickable so the fill and ripple stay rounded, and
        // padding comes last so the padded area also takes clicks.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(11.dp))
                .background(if (active) accent else surface)
                .clickable { selectConsole(console, selectedCategory, selectedGameId) }
                .padding(horizontal = 15.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Projector mode enlarges only the name, from 14 to 15 sp.
            Text(
                console.displayName,
                color = if (active) Color(0xFF090D16) else Color(0xFFE2E8F0),
                fontSize = if (config.projectorMode) 15.sp else 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.width(7.dp))
            Text(
                "$count",
                color = if (active) Color(0xFF090D16).copy(alpha = 0.72f) else Color(0xFF94A3B8),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        }
    }
}
