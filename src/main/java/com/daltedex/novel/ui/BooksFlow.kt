/*
 * Collecting this flow collects upstream through BooksCollector, so every emitted list is filtered
 * on its way to each collector.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.Book
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// 书架：去掉软删的（未删除 = deletedAt == 0），保持上游顺序。
class BooksFlow(private val upstream: Flow<List<Book>>) : Flow<List<Book>> {
    override suspend fun collect(collector: FlowCollector<List<Book>>) {
        upstream.collect(BooksCollector(collector))
    }
}
