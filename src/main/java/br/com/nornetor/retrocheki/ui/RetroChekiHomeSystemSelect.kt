/*
 * Click handler for one system chip: it makes that system the current category and clears the
 * selected game so no earlier pick carries over.
 */
package br.com.nornetor.retrocheki.ui

import androidx.compose.runtime.MutableState
import br.com.nornetor.retrocheki.model.ConsoleSystem

internal class RetroChekiHomeSystemSelect(
    private val sys: ConsoleSystem,
    private val selectedCategory: MutableState<String>,
    private val selectedGameId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        selectedCategory.value = sys.id
        selectedGameId.value = null
    }
}
