/*
 * Turns a per-kind content-type function into a lookup by index into the captured kinds list.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.NewItemKind

private class CatalogPickKindContentType(
    private val contentType: (NewItemKind) -> Any?,
    private val items: List<NewItemKind>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
