/*
 * Adapts a per-game content-type function into an index-based lookup over items, mirroring
 * ItemKeyLookup.
 */
package br.com.nornetor.retrocheki.ui

import br.com.nornetor.retrocheki.model.GameItem

internal class ItemContentTypeLookup(
    private val contentType: (GameItem) -> Any,
    private val items: List<GameItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
