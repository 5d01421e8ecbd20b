/*
 * Pointer handler that moves forward on each tap; nextEnabled is fixed per instance, so enabling
 * it later needs a new handler.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class NextTapHandler(
    private val nextEnabled: Boolean,
    private val next: () -> Unit,
) : PointerInputEventHandler {
    // Taps are only detected while going forward is enabled.
    override suspend fun PointerInputScope.invoke() {
        if (nextEnabled) {
            // detectTapGestures suspends here, handling every tap until the pointer scope is
            // cancelled.
            detectTapGestures(onTap = {
                next()
            })
        }
    }
}
