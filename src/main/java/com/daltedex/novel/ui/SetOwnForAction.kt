/*
 * Builds a handler that writes the item's id into ownForState when invoked.
 */
package com.daltedex.novel.ui

import androidx.compose.runtime.MutableState

import com.daltedex.novel.data.LibItem

internal fun setOwnForAction(ownForState: MutableState<String>, item: LibItem): Function0<Unit>{
    return {
        ownForState.value = item.id
    }
}
