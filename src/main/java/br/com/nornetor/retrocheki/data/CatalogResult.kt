/*
 * Bundles loaded store themes with their remote-origin flag and source label.
 */
package br.com.nornetor.retrocheki.data

data class CatalogResult(
    val themes: List<StoreTheme>,
    val fromRemoteServer: Boolean,
    val sourceLabel: String
)
