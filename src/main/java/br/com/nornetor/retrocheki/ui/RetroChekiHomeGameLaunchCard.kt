/*
 * Same as RetroChekiHomeGameLaunch: invoking it always launches the captured game.
 */
package br.com.nornetor.retrocheki.ui

import br.com.nornetor.retrocheki.model.GameItem

internal class RetroChekiHomeGameLaunchCard(
    private val onLaunchGame: (GameItem) -> Unit,
    private val game: GameItem
) : () -> Unit {
    override fun invoke() {
        onLaunchGame(game)
    }
}
