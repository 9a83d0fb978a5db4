/*
 * Turns a per-console content-type function into a lookup by list index over items.
 */
package br.com.nornetor.retrocheki.ui

import br.com.nornetor.retrocheki.model.ConsoleSystem

class ListItemsContentType(
    private val contentType: (ConsoleSystem) -> Any?,
    private val items: List<ConsoleSystem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
