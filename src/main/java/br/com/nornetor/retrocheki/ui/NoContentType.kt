/*
 * Content-type function for lazy lists that always returns null.
 */
package br.com.nornetor.retrocheki.ui

internal object NoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
