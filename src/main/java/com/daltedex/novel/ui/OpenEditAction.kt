/*
 * Builds a handler that passes the item's id to onOpenEdit.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.LibItem

internal fun openEditAction(onOpenEdit: (String) -> Unit, item: LibItem): Function0<Unit>{
    return {
        onOpenEdit(item.id)
    }
}
