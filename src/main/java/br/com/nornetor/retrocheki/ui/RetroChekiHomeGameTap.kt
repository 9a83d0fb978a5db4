/*
 * Two-step tap: a tap on an unselected game selects it, and a tap on a selected game launches it.
 * The selected flag is fixed when the handler is built.
 */
package br.com.nornetor.retrocheki.ui

import androidx.compose.runtime.MutableState
import br.com.nornetor.retrocheki.model.GameItem

internal class RetroChekiHomeGameTap(
    private val selected: Boolean,
    private val onLaunchGame: (GameItem) -> Unit,
    private val game: GameItem,
    private val selectedGameId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        if (selected) onLaunchGame(game) else selectedGameId.value = game.id
    }
}
