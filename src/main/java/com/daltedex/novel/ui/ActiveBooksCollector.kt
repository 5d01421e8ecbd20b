package com.daltedex.novel.ui

import com.daltedex.novel.data.Book
import kotlinx.coroutines.flow.FlowCollector

// Passes on only the books that are not in the trash.
class ActiveBooksCollector(
    private val downstream: FlowCollector<List<Book>>,
) : FlowCollector<List<Book>> {
    /**
     * A deletedAt of 0 marks a book as not trashed.
     */
    override suspend fun emit(value: List<Book>) {
        downstream.emit(value.filter { it.deletedAt == 0L })
    }
}
