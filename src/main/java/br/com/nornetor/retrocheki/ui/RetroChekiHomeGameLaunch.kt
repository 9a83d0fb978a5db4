/*
 * Launch callback that calls onLaunchGame with the captured game, without checking the current
 * selection.
 */
package br.com.nornetor.retrocheki.ui

import br.com.nornetor.retrocheki.model.GameItem

internal class RetroChekiHomeGameLaunch(
    private val onLaunchGame: (GameItem) -> Unit,
    private val game: GameItem
) : () -> Unit {
    override fun invoke() {
        onLaunchGame(game)
    }
}
