/*
 * Builds a handler that writes the item's id into deleteForState when invoked.
 */
package com.daltedex.novel.ui

import androidx.compose.runtime.MutableState

import com.daltedex.novel.data.LibItem

internal fun setDeleteForAction(deleteForState: MutableState<String>, item: LibItem): Function0<Unit>{
    return {
        deleteForState.value = item.id
    }
}
