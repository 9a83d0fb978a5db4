/*
 * Focus listener that selects a game when it gains focus; losing focus leaves the current
 * selection unchanged.
 */
package br.com.nornetor.retrocheki.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import br.com.nornetor.retrocheki.model.GameItem

internal class RetroChekiHomeGameFocus(
    private val game: GameItem,
    private val selectedGameId: MutableState<String?>
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        if (focusState.isFocused) selectedGameId.value = game.id
    }
}
