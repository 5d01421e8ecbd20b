/*
 * Marks which message's menu is open by writing its index into the shared menuFor state.
 */
package com.daltedex.novel.ui

import androidx.compose.runtime.MutableState

internal class ChatSheetMenuOpenAction(
    private val index: Int,
    private val menuFor: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        menuFor.value = index
    }
}
