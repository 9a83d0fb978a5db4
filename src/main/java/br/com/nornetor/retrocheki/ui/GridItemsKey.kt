/*
 * Adapts a per-game key function to index-based lookup by reading items[index].
 */
package br.com.nornetor.retrocheki.ui

import br.com.nornetor.retrocheki.model.GameItem

class GridItemsKey(
    private val key: (GameItem) -> Any?,
    private val items: List<GameItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
