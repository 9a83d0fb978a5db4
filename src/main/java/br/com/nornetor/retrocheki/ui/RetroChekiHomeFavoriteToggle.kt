/*
 * Callback that passes one game's id, with the config held when it was built and the update
 * callback, to toggleFavorite.
 */
package br.com.nornetor.retrocheki.ui

import br.com.nornetor.retrocheki.data.RetroChekiConfig
import br.com.nornetor.retrocheki.model.GameItem

internal class RetroChekiHomeFavoriteToggle(
    private val game: GameItem,
    private val config: RetroChekiConfig,
    private val onUpdateConfig: (RetroChekiConfig) -> Unit
) : () -> Unit {
    override fun invoke() {
        toggleFavorite(config, onUpdateConfig, game.id)
    }
}
