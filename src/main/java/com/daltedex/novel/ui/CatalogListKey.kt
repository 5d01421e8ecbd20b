/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.daltedex.novel.ui

private class CatalogListKey(
    private val key: (PoolItem) -> Any,
    private val items: List<PoolItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
