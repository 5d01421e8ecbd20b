/*
 * Builds a handler that forwards the item's id to onToDoc.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.LibItem

internal fun toDocAction(onToDoc: (String) -> Unit, item: LibItem): Function0<Unit>{
    return {
        onToDoc(item.id)
    }
}
