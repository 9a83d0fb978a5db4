/*
 * Adapts a per-game key function into an index-based key lookup over items.
 */
package br.com.nornetor.retrocheki.ui

import br.com.nornetor.retrocheki.model.GameItem

internal class ItemKeyLookup(
    private val key: (GameItem) -> Any,
    private val items: List<GameItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
