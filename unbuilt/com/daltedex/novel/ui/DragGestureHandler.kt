/*
 * Adds long-press dragging to a single tree row through a pointer-input handler. It shares two
 * pieces of snapshot state with the rest of the UI: the dragged row's key and its running vertical
 * offset, which drag start sets to this row and to zero. On release, commitDrag gets the full row
 * list, the measured heights, the book and the three move callbacks along with that state. On
 * cancel, resetDrag gets only the two state holders.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.daltedex.novel.data.Book

// 长按后拖动该行：记录被拖项的 key 并累计纵向偏移，松手时提交重排，取消时复位。
private class DragGestureHandler(
    val row: TRow,
    val dragKeyState: MutableState<String?>,
    val dyState: MutableFloatState,
    val rows: List<TRow>,
    val heights: SnapshotStateMap<String, Int>,
    val book: Book,
    val onMoveVolumeTo: (String, Int) -> Unit,
    val onMoveChapterTo: (String, String, Int) -> Unit,
    val onMoveDocTo: (String, String, Int) -> Unit,
) : PointerInputEventHandler {
    /**
     * Runs in the pointer-input scope, and detectDragGesturesAfterLongPress suspends here while it
     * handles this row's pointer events.
     */
    override suspend fun PointerInputScope.invoke() {
        // Each drag delta adds only its y component to the offset, so deltas of 12 and then -5
        // leave 7 pixels. Consuming each change stops enclosing scroll containers from also acting
        // on the same movement.
        detectDragGesturesAfterLongPress(
                onDragStart = {
                    dragKeyState.value = row.key
                    dyState.floatValue = 0f
                },
                onDragEnd = {
                    commitDrag(
                            rows,
                            heights,
                            book,
                            onMoveVolumeTo,
                            onMoveChapterTo,
                            onMoveDocTo,
                            dragKeyState,
                            dyState
                    )
                },
                onDragCancel = { resetDrag(dragKeyState, dyState) },
                onDrag = { change, d ->
                    dyState.floatValue += d.y
                    change.consume()
                }
        )
    }
}
