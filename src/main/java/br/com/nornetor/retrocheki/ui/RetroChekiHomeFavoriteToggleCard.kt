/*
 * Does exactly what RetroChekiHomeFavoriteToggle does: hands the captured config, update callback
 * and this game's id to toggleFavorite.
 */
package br.com.nornetor.retrocheki.ui

import br.com.nornetor.retrocheki.data.RetroChekiConfig
import br.com.nornetor.retrocheki.model.GameItem

internal class RetroChekiHomeFavoriteToggleCard(
    private val game: GameItem,
    private val config: RetroChekiConfig,
    private val onUpdateConfig: (RetroChekiConfig) -> Unit
) : () -> Unit {
    override fun invoke() {
        toggleFavorite(config, onUpdateConfig, game.id)
    }
}
