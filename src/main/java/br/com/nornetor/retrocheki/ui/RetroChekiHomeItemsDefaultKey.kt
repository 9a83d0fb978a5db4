/*
 * Key function that returns null for every item it receives.
 */
package br.com.nornetor.retrocheki.ui

internal object RetroChekiHomeItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
