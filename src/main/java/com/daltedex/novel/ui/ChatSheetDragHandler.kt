/*
 * Pointer-input handler that tracks each gesture's first pointer, ignores vertical travel under
 * 5dp until the drag locks, then consumes every move and calls onClose on release if the finger
 * ended more than 60dp below its start.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.unit.dp
import kotlin.math.abs

/**
 * 对话框拖拽关闭 handler：手指向下移动超过 60dp 后抬起时调用关闭回调。
 */
internal class ChatSheetDragHandler(private val onClose: () -> Unit) :
    PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        val threshold = 60.dp.toPx()
        val lockThreshold = 5.dp.toPx()
        awaitEachGesture {
            // requireUnconsumed = false starts tracking even when a child already consumed the
            // down.
            val down = awaitFirstDown(requireUnconsumed = false)
            val startY = down.position.y
            var locked = false
            while (true) {
                val event = awaitPointerEvent()
                // When the tracked pointer is missing from an event, this gesture ends without
                // closing.
                val change = event.changes.firstOrNull { it.id == down.id } ?: return@awaitEachGesture
                val dy = change.position.y - startY
                if (!locked) {
                    if (abs(dy) < lockThreshold) {
                        // 手势未锁定时等待更多移动；手指抬起则放弃追踪
                        if (change.changedToUpIgnoreConsumed()) return@awaitEachGesture
                        continue
                    }
                    locked = true
                }
                if (change.changedToUpIgnoreConsumed()) {
                    // Only downward travel counts, so a dy of 70dp closes while -70dp or 50dp does
                    // not.
                    if (dy > threshold) onClose()
                    return@awaitEachGesture
                }
                change.consume()
            }
        }
    }
}
