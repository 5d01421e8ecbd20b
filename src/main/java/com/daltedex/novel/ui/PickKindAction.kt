/*
 * Handles choosing a new-item kind: the "lib" kind runs its own callback, and any other kind
 * records its id as pending.
 */
package com.daltedex.novel.ui

import androidx.compose.runtime.MutableState

import com.daltedex.novel.data.NewItemKind

private class PickKindAction(
    private val kind: NewItemKind,
    private val onPickLibEntry: () -> Unit,
    private val pendingKindState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        if (kind.id == "lib") onPickLibEntry() else pendingKindState.value = kind.id
    }
}
