/*
 * Pointer handler that moves back on each tap; prevEnabled is fixed per instance, so enabling it
 * later needs a new handler.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class PrevTapHandler(
    private val prevEnabled: Boolean,
    private val prev: () -> Unit,
) : PointerInputEventHandler {
    // Taps are only detected while going back is enabled.
    override suspend fun PointerInputScope.invoke() {
        if (prevEnabled) {
            // detectTapGestures suspends here, handling every tap until the pointer scope is
            // cancelled.
            detectTapGestures(onTap = {
                prev()
            })
        }
    }
}
