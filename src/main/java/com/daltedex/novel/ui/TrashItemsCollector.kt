/*
 * Turns each emitted book list into a single list of trash items for the downstream collector.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.Book
import com.daltedex.novel.data.TrashItem
import com.daltedex.novel.data.trashItems
import kotlinx.coroutines.flow.FlowCollector

// Flattens all books into their trash items, newest deletion first.
class TrashItemsCollector(
    private val downstream: FlowCollector<List<TrashItem>>,
) : FlowCollector<List<Book>> {
    override suspend fun emit(value: List<Book>) {
        // Items deleted at 300, 100 and 200 come out as 300, 200, 100, whichever books they belong
        // to.
        val trashItems = value
            .flatMap { it.trashItems() }
            .sortedByDescending { it.deletedAt }
        downstream.emit(trashItems)
    }
}
