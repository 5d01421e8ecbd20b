/*
 * Tracks one pointer's vertical drag to move the tools pull between 0 and 1, starting from
 * whichever end the pull was nearer at touch-down. Movement under lockPx is not treated as a drag,
 * and lifting the finger there toggles the panel when tapToggles is set. After the lock, each move
 * writes a clamped pull through dragTo. Release picks a target from flick speed and distance or
 * from a 0.18/0.82 threshold, then launches a settle coroutine so the detector can return without
 * waiting for it.
 */
package com.daltedex.novel.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

internal suspend fun AwaitPointerEventScope.toolsGestureDetector(
    lockPx: Float,
    tapToggles: Boolean,
    coroutineScope: CoroutineScope,
    flickPx: Float,
    panelPx: Float,
    haptic: HapticFeedback,
    pullAnim: Animatable<Float, AnimationVector1D>,
    dragPull: MutableState<Float?>,
    toolsOpen: MutableState<Boolean>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    // The panel is pulled vertically, so only the y axis is tracked.
    val startY = down.position.y
    // Rounds the live pull to an end state, so a panel that is 0.6 pulled counts as 1 and drags
    // are measured from there.
    val base = if (pullNow(pullAnim, dragPull) > 0.5f) 1f else 0f
    val speed = SpeedSampler()
    speed.add(down.uptimeMillis, startY)
    var locked = false
    var isFlickGesture = false
    var edgeHaptic = false

    var change = awaitPointerEvent()
    while (true) {
        // If the tracked pointer is missing from the event, the gesture ends with no settle and
        // dragPull keeps its last value.
        val pointer = change.changes.firstOrNull { it.id == down.id } ?: return
        val dy = pointer.position.y - startY
        if (!locked) {
            if (abs(dy) < lockPx) {
                if (tapToggles && pointer.changedToUpIgnoreConsumed()) {
                    coroutineScope.launch { toolsGestureSettleToggle(base, pullAnim, dragPull, toolsOpen) }
                    return
                }
                change = awaitPointerEvent()
                continue
            }
            // Once locked, later moves under lockPx and a release are handled as a drag rather
            // than a tap.
            locked = true
        }
        speed.add(pointer.uptimeMillis, pointer.position.y)
        if (pointer.changedToUpIgnoreConsumed()) {
            val velocity = speed.speed(pointer.uptimeMillis)
            isFlickGesture = abs(velocity) >= 0.38f &&
                abs(dy) >= flickPx
            val p = pullNow(pullAnim, dragPull)
            val flingUp = isFlickGesture && velocity < 0f
            val flingDown = isFlickGesture && velocity > 0f
            // Without a flick, the panel snaps to the other state once pulled past the threshold.
            val target = when {
                flingUp -> 0f
                flingDown -> 1f
                // Starting from 1, the pull must fall below 0.82 to switch; a release at 0.9
                // returns to 1.
                base > 0.5f -> if (p < 0.82f) 0f else 1f
                else -> if (p > 0.18f) 1f else 0f
            }
            coroutineScope.launch { toolsGestureSettleTarget(target, pullAnim, dragPull, toolsOpen) }
            return
        } else {
            // With base 0 and panelPx 400, a 100 px drag down gives p 0.25, which is past 0.18, so
            // a release without a flick settles to 1.
            val p = (base + dy / panelPx).coerceIn(0f, 1f)
            dragTo(dragPull, p)
            val nearEdge = if (base > 0.5f) p <= 0.82f else p >= 0.18f
            // The haptic fires only when the pull crosses the threshold in either direction, not
            // on every move.
            if (nearEdge != edgeHaptic) {
                edgeHaptic = nearEdge
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            }
            // Consuming the move keeps other pointer handlers from acting on the same drag.
            pointer.consume()
        }
        change = awaitPointerEvent()
    }
}
