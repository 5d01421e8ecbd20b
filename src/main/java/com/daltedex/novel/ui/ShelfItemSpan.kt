/*
 * Adapts a span function that also needs the book into the grid's span-by-index form. It fetches
 * the book at index i, so an index outside the list throws.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.daltedex.novel.data.Book

internal class ShelfItemSpan(private val span: (LazyGridItemSpanScope, Int, Book) -> GridItemSpan, private val items: List<Book>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan = span(scope, i, items[i])
}
