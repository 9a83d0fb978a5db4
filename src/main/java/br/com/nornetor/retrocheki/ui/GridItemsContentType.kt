/*
 * Turns a per-game content-type function into a lookup by grid index.
 */
package br.com.nornetor.retrocheki.ui

import br.com.nornetor.retrocheki.model.GameItem

class GridItemsContentType(
    private val contentType: (GameItem) -> Any?,
    private val items: List<GameItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
