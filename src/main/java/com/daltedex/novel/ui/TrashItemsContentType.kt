package com.daltedex.novel.ui

import com.daltedex.novel.data.TrashItem

// Content-type provider binding snapshotted trash items to the caller's content-type
// extractor.
internal class TrashItemsContentType(
    private val contentType: (TrashItem) -> Any?,
    private val items: List<TrashItem>,
) : (Int) -> Any? {
    /**
     * Index refers to the captured list; an index past its end throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
