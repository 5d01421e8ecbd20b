/*
 * Ignores the InspItem it receives and always returns null as the key.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.InspItem

private object CatalogPickInspDefaultKey : (InspItem) -> Any? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: InspItem): Any? = null
}
