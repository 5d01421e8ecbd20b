/*
 * Closes the sheet on a downward swipe. Each gesture follows one pointer from its first down,
 * ignores movement until it passes a small lock distance, then consumes the moves and decides on
 * release.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.unit.dp
import kotlin.math.abs

internal class ChatSheetSwipeHandler(
    private val onClose: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        val lockPx = 5.dp.toPx()
        awaitEachGesture {
            // Passing requireUnconsumed = false lets the swipe start even when a child has already
            // consumed the down event.
            val down = awaitFirstDown(requireUnconsumed = false)
            val startY = down.position.y
            var locked = false
            while (true) {
                val event = awaitPointerEvent()
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                val drag = change.position.y - startY
                // Vertical movement below the lock threshold is not claimed by the sheet
                if (!locked) {
                    if (abs(drag) < lockPx) {
                        if (change.changedToUpIgnoreConsumed()) break
                        continue
                    }
                    locked = true
                }
                if (change.changedToUpIgnoreConsumed()) {
                    // Only downward travel counts: at density 2.0 the limit is 120 px, so a
                    // release 130 px below the start closes the sheet, and an upward drag never
                    // does.
                    if (drag > 60.dp.toPx()) onClose()
                    break
                }
                change.consume()
            }
        }
    }
}
