/*
 * Turns a per-item span function into the index-based form a lazy grid expects. It calls span as
 * an extension on the scope it receives, with items[index] as the item.
 */
package com.telmelin.app.ui.player

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class LanguageItemSpan(
    val span: LazyGridItemSpanScope.(Any) -> GridItemSpan,
    val items: List<Any>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span.invoke(scope, items[index])
    }
}
