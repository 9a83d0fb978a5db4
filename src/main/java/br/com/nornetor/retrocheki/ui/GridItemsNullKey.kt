/*
 * Ignores its argument and always yields null for every item.
 */
package br.com.nornetor.retrocheki.ui

// Default key provider: items get no explicit key.
object GridItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
