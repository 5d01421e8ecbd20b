/*
 * Wraps a book list flow so that collectors receive trash item lists, each upstream emission
 * converted through TrashItemsCollector.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.Book
import com.daltedex.novel.data.TrashItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TrashItemsFlow(
    private val upstream: Flow<List<Book>>,
) : Flow<List<TrashItem>> {
    override suspend fun collect(collector: FlowCollector<List<TrashItem>>) {
        upstream.collect(TrashItemsCollector(collector))
    }
}
