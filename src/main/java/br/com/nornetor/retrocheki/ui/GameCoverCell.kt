/*
 * Renders one cover cell of a horizontal lazy list: a fixed-width box holding a GameCoverCard for
 * the game at the given index. Favorite toggling never changes config in place. It passes a copied
 * config to onUpdateConfig, so the star updates only after the caller supplies the new config.
 */
package br.com.nornetor.retrocheki.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import br.com.nornetor.retrocheki.data.RetroChekiConfig
import br.com.nornetor.retrocheki.model.GameItem

internal class GameCoverCell(
    private val items: List<GameItem>,
    private val config: RetroChekiConfig,
    private val accent: Color,
    private val surface: Color,
    private val cardBorder: Color,
    private val onUpdateConfig: (RetroChekiConfig) -> Unit,
    private val onLaunchGame: (GameItem) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val game = items[index]
        // Width is fixed at 215.dp, while height is 92% of the parent's.
        Box(
            modifier = Modifier
                .width(215.dp)
                .fillMaxHeight(0.92f),
            contentAlignment = Alignment.TopStart
        ) {
            val favorite = config.favorites.contains(game.id)
            // Keyed on config, so the lambda always reads the current favorites. For favorites {a}
            // and game b, the new set is {a, b}, and pressing again gives {a}.
            val toggleFavoriteAction: () -> Unit = remember(config, onUpdateConfig, game) {
                { toggleFavorite(config, onUpdateConfig, game.id) }
            }
            // Recreated only when the launch callback or the game changes.
            val launchGameAction: () -> Unit = remember(onLaunchGame, game) {
                { onLaunchGame(game) }
            }
            GameCoverCard(
                game,
                favorite,
                accent,
                surface,
                cardBorder,
                config.projectorMode,
                toggleFavoriteAction,
                launchGameAction
            )
        }
    }
}
