/*
 * Returns the composable for one library row. It casts the item to LibItem and looks up the name
 * of its book. It then hands LibRow the row data and six remembered handlers, each of which either
 * sets an id state or passes the item's id to a navigation callback.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.daltedex.novel.data.Book
import com.daltedex.novel.data.LibItem

fun plazaLibItemContent(items: List<Any?>, books: List<Book>, now: Long, onOpenEdit: Function1<String, Unit>, onToDoc: Function1<String, Unit>, onToBody: Function1<String, Unit>, filterState: MutableState<String?>, detailForState: MutableState<String>, ownForState: MutableState<String>, deleteForState: MutableState<String>): @Composable LazyItemScope.(Int) -> Unit{
    return { i ->
        val item = items[i] as LibItem
        // This is a linear search on every row, and bookName is null when no book has the item's
        // bookId.
        val book = books.find { it.id == item.bookId }
        val bookName = book?.name
        // Only the first row of the unfiltered list gets the leading flag.
        LibRow(item, bookName, now, i, (i == 0) && (filterState.value == null), remember(item) { setDetailForAction(detailForState, item) }, remember(onOpenEdit, item) { openEditAction(onOpenEdit, item) }, remember(item) { setOwnForAction(ownForState, item) }, remember(onToDoc, item) { toDocAction(onToDoc, item) }, remember(onToBody, item) { toBodyAction(onToBody, item) }, remember(item) { setDeleteForAction(deleteForState, item) })
    }
}
