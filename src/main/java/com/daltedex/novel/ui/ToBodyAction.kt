/*
 * Builds a handler that forwards the item's id to onToBody.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.LibItem

internal fun toBodyAction(onToBody: (String) -> Unit, item: LibItem): Function0<Unit>{
    return {
        onToBody(item.id)
    }
}
