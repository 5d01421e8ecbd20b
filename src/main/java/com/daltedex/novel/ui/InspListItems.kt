package com.daltedex.novel.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.daltedex.novel.data.Book
import com.daltedex.novel.data.InspItem

/**
 * The inspiration list's cards. Each card shows the name of its book (null when the book is gone)
 * and hands its own id to every action; the toggle marks the card in [ownFor].
 */
internal fun LazyListScope.inspListItems(
    cards: List<InspItem>,
    books: List<Book>,
    now: Long,
    onOpenEdit: (String) -> Unit,
    onToDoc: (String) -> Unit,
    onToBody: (String) -> Unit,
    onArchive: (String) -> Unit,
    ownFor: MutableState<String?>,
) {
    // Keying by id keeps each card's state with its item when the list reorders; ids must be
    // unique, since the lazy list rejects duplicate keys.
    items(cards, key = { it.id }) { item ->
        val bookName = books.firstOrNull { it.id == item.bookId }?.name
        // Each remembered lambda is rebuilt only when its keys change, so recomposition hands
        // InspCard the same instances.
        InspCard(
            item,
            bookName,
            now,
            remember(onOpenEdit, item) { { onOpenEdit(item.id) } },
            remember(item) { { ownFor.value = item.id } },
            remember(onToDoc, item) { { onToDoc(item.id) } },
            remember(onToBody, item) { { onToBody(item.id) } },
            remember(onArchive, item) { { onArchive(item.id) } },
        )
    }
}
