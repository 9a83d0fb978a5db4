/*
 * Draws the game at a given grid index as a cover card. Favorite status comes from the config's
 * favorites set, and compact layout comes from projector mode. The favorite control passes
 * config.toggleFavorite's result to onUpdateConfig, and a tap on the card passes the game to
 * onLaunchGame. Each toggle starts from the config held at construction.
 */
package br.com.nornetor.retrocheki.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import br.com.nornetor.retrocheki.data.RetroChekiConfig
import br.com.nornetor.retrocheki.model.GameItem

class GameGridItemContent(
    private val items: List<GameItem>,
    private val config: RetroChekiConfig,
    private val accent: Color,
    private val surface: Color,
    private val cardBorder: Color,
    private val onUpdateConfig: (RetroChekiConfig) -> Unit,
    private val onLaunchGame: (GameItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        scope.run {
        // The index must lie within items, and an out-of-range index throws.
        val game = items[index]
        GameCoverCard(
            item = game,
            isFavorite = config.favorites.contains(game.id),
            accent = accent,
            background = surface,
            idleBorder = cardBorder,
            compact = config.projectorMode,
            onFavorite = { onUpdateConfig(config.toggleFavorite(game.id)) },
            onClick = { onLaunchGame(game) },
        )
        }
    }
}
