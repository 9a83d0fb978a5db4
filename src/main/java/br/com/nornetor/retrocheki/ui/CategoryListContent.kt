/*
 * Wraps the category list's config, colors, theme and shared selection and menu states as a
 * lazy-list content builder.
 */
package br.com.nornetor.retrocheki.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import br.com.nornetor.retrocheki.data.RetroChekiConfig
import br.com.nornetor.retrocheki.data.StoreTheme

class CategoryListContent(
    private val config: RetroChekiConfig,
    private val surface: Color,
    private val selectedCategory: MutableState<String>,
    private val selectedGameId: MutableState<String?>,
    private val theme: StoreTheme,
    private val menuState: MutableState<*>
) : (LazyListScope) -> Unit {

    /**
     * The state holders go through as the same objects, so the list and its caller share one
     * selection.
     */
    override fun invoke(scope: LazyListScope) {
        categoryListContent(config, surface, selectedCategory, selectedGameId, theme, menuState, scope)
    }
}
