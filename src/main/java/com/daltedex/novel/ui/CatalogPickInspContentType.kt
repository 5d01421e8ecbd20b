/*
 * Maps an index to the content type of its InspItem, which may be null.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.InspItem

private class CatalogPickInspContentType(
    private val items: List<InspItem>,
    private val contentType: (InspItem) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
