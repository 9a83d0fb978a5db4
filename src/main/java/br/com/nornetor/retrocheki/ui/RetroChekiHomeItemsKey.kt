/*
 * Turns a position into a key: index 2 yields key(items[2]).
 */
package br.com.nornetor.retrocheki.ui

internal class RetroChekiHomeItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
