/*
 * Triggers regeneration with includeCurrent read at tap time, so later toggles of the shared state
 * are honoured.
 */
package com.daltedex.novel.ui

import androidx.compose.runtime.MutableState

internal class ChatSheetRegenerateAction(
    private val onRegenerate: (Boolean) -> Unit,
    private val includeCurrent: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onRegenerate(includeCurrent.value)
    }
}
