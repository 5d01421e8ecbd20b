package com.daltedex.novel.ui

import com.daltedex.novel.data.TrashItem

// Key provider binding snapshotted trash items to the caller's key extractor so the
// LazyColumn can recycle rows by stable identity.
internal class TrashItemsKey(
    private val key: (TrashItem) -> Any,
    private val items: List<TrashItem>,
) : (Int) -> Any {
    /**
     * Extracted keys must be unique across the list; LazyColumn throws on duplicate keys.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
