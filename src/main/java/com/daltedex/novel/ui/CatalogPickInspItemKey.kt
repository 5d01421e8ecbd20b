/*
 * Maps an index to the key of the InspItem there, and an out-of-range index throws.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.InspItem

private class CatalogPickInspItemKey(
    private val items: List<InspItem>,
    private val key: (InspItem) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
