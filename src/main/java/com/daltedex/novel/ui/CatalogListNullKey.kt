/*
 * Key function that returns null for every item, whatever its contents.
 */
package com.daltedex.novel.ui

private object CatalogListNullKey : (PoolItem) -> Nothing? {
    override fun invoke(item: PoolItem): Nothing? = null
}
