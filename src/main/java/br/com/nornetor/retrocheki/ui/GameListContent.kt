/*
 * Holds the game list inputs as a value a lazy list can call as its content builder, so the list
 * body is built only when a scope arrives.
 */
package br.com.nornetor.retrocheki.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import br.com.nornetor.retrocheki.data.RetroChekiConfig
import br.com.nornetor.retrocheki.model.GameItem

class GameListContent(
    private val games: List<GameItem>,
    private val game: GameItem,
    private val surface: Color,
    private val onLaunchGame: (GameItem) -> Unit,
    private val selectedGameId: MutableState<String?>,
    private val config: RetroChekiConfig
) : (LazyListScope) -> Unit {

    /**
     * Forwards the captured values and the scope unchanged to gameListContent.
     */
    override fun invoke(scope: LazyListScope) {
        gameListContent(games, game, surface, onLaunchGame, selectedGameId, config, scope)
    }
}
