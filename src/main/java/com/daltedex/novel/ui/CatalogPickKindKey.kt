/*
 * Looks up a kind by list index and returns the key computed for it.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.NewItemKind

private class CatalogPickKindKey(
    private val key: (NewItemKind) -> Any,
    private val items: List<NewItemKind>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
