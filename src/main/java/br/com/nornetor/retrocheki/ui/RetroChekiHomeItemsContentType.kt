/*
 * Turns a position into a content type: index 0 yields contentType(items[0]).
 */
package br.com.nornetor.retrocheki.ui

internal class RetroChekiHomeItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
