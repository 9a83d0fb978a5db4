/*
 * The home screen's selection rules, shared by its cards, chips and list rows: a favorite toggle
 * that flips one id's membership, and a console pick that clears the selected game.
 */
package br.com.nornetor.retrocheki.ui

import androidx.compose.runtime.MutableState
import br.com.nornetor.retrocheki.data.RetroChekiConfig
import br.com.nornetor.retrocheki.model.ConsoleSystem

internal fun RetroChekiConfig.toggleFavorite(id: String): RetroChekiConfig =
    copy(favorites = if (id in favorites) favorites - id else favorites + id)

internal fun toggleFavorite(config: RetroChekiConfig, onUpdateConfig: (RetroChekiConfig) -> Unit, id: String) =
    onUpdateConfig(config.toggleFavorite(id))

internal fun selectConsole(
    console: ConsoleSystem,
    selectedCategory: MutableState<String?>,
    selectedGameId: MutableState<String?>,
) {
    selectedCategory.value = console.id
    selectedGameId.value = null
}
