/*
 * Adapts a per-game span function to the grid's index-based span callback. It looks up the game at
 * that index and runs the function inside the given span scope.
 */
package br.com.nornetor.retrocheki.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import br.com.nornetor.retrocheki.model.GameItem

class GridItemsSpan(
    private val span: LazyGridItemSpanScope.(GameItem) -> GridItemSpan,
    private val items: List<GameItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        scope.span(items[index])
}
