/*
 * Maps a list index to the key of that item.
 */
package com.daltedex.novel.ui

private class CatalogListItemKey(
    private val items: List<PoolItem>,
    private val key: (PoolItem) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
