/*
 * Adapts a per-console key function to index-based lookup by reading items[index].
 */
package br.com.nornetor.retrocheki.ui

import br.com.nornetor.retrocheki.model.ConsoleSystem

class ListItemsKey(
    private val key: (ConsoleSystem) -> Any?,
    private val items: List<ConsoleSystem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
