package com.daltedex.novel.ui

import androidx.compose.runtime.MutableState

import com.daltedex.novel.data.LibItem

/**
 * Returns a handler that stores the item's id in detailForState when invoked.
 */
internal fun setDetailForAction(detailForState: MutableState<String>, item: LibItem): Function0<Unit>{
    return {
        detailForState.value = item.id
    }
}
