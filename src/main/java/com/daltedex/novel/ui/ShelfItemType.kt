/*
 * A content-type lookup by index that reads the book at that index but always returns null.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.Book

internal class ShelfItemType(private val items: List<Book>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
