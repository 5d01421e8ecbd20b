/*
 * A click handler that opens one book by passing that book's id to the supplied callback.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.Book

/** 书架网格项点击 */
internal class ShelfBookClick(private val onOpenBook: (String) -> Unit, private val book: Book) : () -> Unit {
    override fun invoke() {
        onOpenBook(book.id)
    }
}
