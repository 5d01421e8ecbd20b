/*
 * Wraps a collector so each emitted book list reaches it with only books whose deletedAt is 0.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.Book
import kotlinx.coroutines.flow.FlowCollector

class BooksCollector(private val downstream: FlowCollector<List<Book>>) : FlowCollector<List<Book>> {
    override suspend fun emit(value: List<Book>) {
        downstream.emit(value.filter { it.deletedAt == 0L })
    }
}
