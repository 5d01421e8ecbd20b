/*
 * A callback with no arguments that passes the stored item's id to onPick.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.InspItem

private class CatalogPickInspPick(private val onPick: (String) -> Unit, private val item: InspItem) : () -> Unit {
    override fun invoke() = onPick(item.id)
}
