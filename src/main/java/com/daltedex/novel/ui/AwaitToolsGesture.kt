/*
 * Runs one pointer gesture for the tools drawer. It waits for a press and watches vertical travel
 * until that travel reaches lockPx. From then on it maps the drag to a pull value, and on release
 * it settles the drawer open or closed. When tapIsToggle is set, a still tap toggles the drawer.
 * Settling is launched on scope, so the gesture returns at once.
 */
package com.daltedex.novel.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * 工具抽屉手势。
 *
 * - 未达锁轴距离 [lockPx] 时仅观察，不消费。
 * - 一旦入拖，消费事件。
 *
 * @param tapIsToggle true 时静止点击切换抽屉；false 时只处理上下拖动。
 */
private suspend fun AwaitPointerEventScope.awaitToolsGesture(
    lockPx: Float,
    tapIsToggle: Boolean,
    scope: CoroutineScope,
    flickPx: Float,
    panWidthPx: Float,
    pullOut: Animatable<Float, AnimationVector1D>,
    dragOverride: MutableState<Float?>,
    toolsOpen: MutableState<Boolean>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    val downY = down.position.y
    // Snaps the starting pull to 0 or 1, so a drawer at 0.5 or below counts as closed and one
    // above 0.5 counts as open.
    val basePull = if (pullNow(pullOut, dragOverride) > 0.5f) 1f else 0f
    val samples = SpeedSampler().apply { add(down.uptimeMillis, downY) }
    var isDrag = false

    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.find { it.id == down.id } ?: break
        val delta = change.position.y - downY

        if (!isDrag) {
            val horizontal = abs(delta) >= lockPx
            if (!horizontal) {
                if (tapIsToggle && change.changedToUpIgnoreConsumed()) {
                    scope.launch {
                        // Flips the starting state: basePull 0 gives target 1, and basePull 1
                        // gives target 0.
                        val target = if (!(basePull > 0f)) 1f else 0f
                        settleTools(pullOut, dragOverride, toolsOpen, target)
                    }
                    return
                }
                continue
            }
            isDrag = true
        }

        samples.add(change.uptimeMillis, change.position.y)
        if (change.changedToUpIgnoreConsumed()) {
            val velocity = samples.speed(change.uptimeMillis)
            val flick =
                abs(velocity) >= 0.5f && abs(delta) >= flickPx
            val pull = pullNow(pullOut, dragOverride)
            val target = when {
                flick && velocity < 0f -> 0f
                flick && velocity > 0f -> 1f
                // Without a flick, an open start closes once pulled below 0.72, and a closed start
                // opens once pulled past 0.3. For example, a pull of 0.5 keeps either state.
                basePull > 0.5f -> if (pull < 0.72f) 0f else 1f
                else -> if (pull > 0.3f) 1f else 0f
            }
            scope.launch { settleTools(pullOut, dragOverride, toolsOpen, target) }
            break
        }

        // The pull follows the finger: with panWidthPx 400, basePull 0 and delta 100, the drag
        // value is 0.25.
        dragTo(dragOverride, basePull + delta / panWidthPx)
        change.consume()
    }
}
