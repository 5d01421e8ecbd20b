/*
 * Function over new-item kinds that always yields null, ignoring its argument.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.NewItemKind

private object CatalogPickKindNullKey : (NewItemKind) -> Nothing? {
    override fun invoke(item: NewItemKind): Nothing? = null
}
