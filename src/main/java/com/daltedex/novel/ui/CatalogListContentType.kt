/*
 * Maps a list index to the content type computed for that item.
 */
package com.daltedex.novel.ui

private class CatalogListContentType(
    private val contentType: (PoolItem) -> Any?,
    private val items: List<PoolItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
