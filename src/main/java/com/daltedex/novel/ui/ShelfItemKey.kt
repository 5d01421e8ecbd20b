/*
 * Adapts a key function of index and book into a key lookup by index alone.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.Book

/** 书架网格项 key */
internal class ShelfItemKey(private val key: (Int, Book) -> Any, private val items: List<Book>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
