/*
 * Wraps a book list flow so that each list reaches the collector with trashed books removed.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.Book
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ActiveBooksFlow(
    private val upstream: Flow<List<Book>>,
) : Flow<List<Book>> {
    override suspend fun collect(collector: FlowCollector<List<Book>>) {
        upstream.collect(ActiveBooksCollector(collector))
    }
}
