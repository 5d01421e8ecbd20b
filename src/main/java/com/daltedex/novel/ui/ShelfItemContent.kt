/*
 * A grid item renderer that draws the Book at the given index with BookCell. It applies the grid
 * scope's animateItem modifier and a click handler that is remembered per callback and book.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.daltedex.novel.data.Book

/** 书架网格项内容 */
internal class ShelfItemContent(private val items: List<Book>, private val onOpenBook: (String) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val book = items[index]
        with(scope) {
            BookCell(book, Modifier.animateItem(), remember(onOpenBook, book) { ShelfBookClick(onOpenBook, book) })
        }
    }
}
