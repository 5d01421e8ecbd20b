/*
 * Draws a floating round button in the bottom-end corner of a fixed-size box, with a fan of action
 * satellites that bloom out to its left and upward. A single pointer loop on the main orb tells
 * taps from long presses by elapsed time: a tap runs onTap or opens the fan, holding for
 * LongPressMs opens it, and releasing over a satellite runs that action's onPick. The shared open
 * and picked state drive every animation, while hitSatellite maps the finger position back to a
 * satellite index from the same angles and radius used for layout. onGestureActive is told true at
 * each press and false when the gesture ends or the orb leaves composition.
 */
package com.daltedex.novel.ui

import android.os.SystemClock
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.daltedex.novel.ui.theme.LocalLeziColors
import com.daltedex.novel.ui.theme.Accent
import com.daltedex.novel.ui.theme.Night
import com.daltedex.novel.ui.theme.OnAccent
import com.daltedex.novel.ui.theme.OnNight
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.max

/** 长按判定阈值（毫秒）。 */
private val LongPressMs = 200L
private val OrbSize = 46.dp
private val SatSize = 44.dp
private val BloomRadius = 78.dp
/**
 * Box size is the farthest satellite offset plus one satellite plus a 2dp margin, 78 + 44 + 2 =
 * 124dp, so a fully bloomed fan stays inside the box.
 */
private val BloomSpan = BloomRadius + SatSize + 2.dp

/**
 * 双功能悬浮球：
 * - 单击 = onTap；onTap 为空时展开菜单。
 * - 长按 = 弧形扇区展开菜单。
 * - 长按后拖到菜单项上，抬手即执行。
 */
@Composable
fun EditorOrb(
    actions: List<OrbAction>,
    onTap: (() -> Unit)?,
    onGestureActive: (Boolean) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // open drives the satellites, ripple and orb scale; the gesture loop also writes it.
    var open by remember { mutableStateOf(false) }
    // Index of the highlighted satellite, -1 when none; it only tracks hovering during a drag.
    var picked by remember { mutableIntStateOf(-1) }
    val feedback = LocalHapticFeedback.current
    // Sends false once more when the orb leaves composition, so the caller is not left believing a
    // gesture is still running.
    DisposableEffect(Unit) { onDispose { onGestureActive(false) } }
    // pointerInput(Unit) is never restarted, so callbacks, actions and their angles are read
    // through updated state to avoid stale captures.
    val latestActions by rememberUpdatedState(actions)
    val currentTap by rememberUpdatedState(onTap)
    val inkC = Accent
    val dark = LocalLeziColors.current.isDark
    // In the dark theme the plate is Night darkened by a quarter, the rim is tinted with the
    // accent and the shadow glows with the accent instead of black.
    val orbPlate = if (dark) lerp(Night, Color.Black, 0.25f) else Night.copy(alpha = 0.95f)
    val orbRim = if (dark) inkC.copy(alpha = 0.34f) else Color.White.copy(alpha = 0.10f)
    val orbGlow = if (dark) inkC.copy(alpha = 0.42f) else Color.Black
    val inkSoft = if (dark) lerp(inkC, Color.White, 0.30f).copy(alpha = 0.90f)
                  else inkC.copy(alpha = 0.55f)

    val density = LocalDensity.current
    val R = BloomRadius
    // The hit test uses the same radius as the satellite offsets, so the touch targets line up
    // with where satellites are drawn.
    val rPx = with(density) { R.toPx() }          // 广角：扇位与 span 同源
    val fanDepthPx = with(density) { 26.dp.toPx() }
    // Touches within 30dp of the orb centre never select a satellite.
    val deadRadiusPx = with(density) { 30.dp.toPx() }
    val satHalfPx = with(density) { SatSize.toPx() / 2f }
    // 卫星角度：从 π 到 3π/2 均匀分布（指向左上）。
    val angles = remember(actions.size) {
        val n = actions.size
        if (n <= 1) listOf(Math.PI.toFloat())
        else List(n) { i -> (Math.PI + i * (Math.PI / 2.0) / (n - 1)).toFloat() }
    }
    val latestAngles by rememberUpdatedState(angles)

    // 展开一次冲击波
    val ripple = remember { Animatable(1f) }
    // Every change of open to true restarts the ripple from 0; closing leaves it at 1, where
    // nothing is drawn.
    LaunchedEffect(open) {
        if (open) { ripple.snapTo(0f); ripple.animateTo(1f, tween(480, 0, Motion.Exit)) }
    }
    // 球的呼吸：上下轻微平移。
    val breathe = rememberInfiniteTransition("orb").animateFloat(
        0f, -3f, infiniteRepeatable(tween(1700, easing = LinearEasing), RepeatMode.Reverse), label = "orbBreathe"
    )
    // 导轨标点缓慢转圈
    val ringSpin = rememberInfiniteTransition("ring").animateFloat(
        0f, 360f, infiniteRepeatable(tween(6000, easing = LinearEasing)), label = "orbSpin"
    )
    // The orb shrinks to 90% while the fan is open.
    val orbScale by animateFloatAsState(if (open) 0.90f else 1f, Motion.pop(), label = "orbScale")

    // 尺寸 = 最远散开位 + 卫星尺寸。
    Box(modifier.size(BloomSpan)) {
        // 展开时的波纹，以主球中心为圆心。
        Canvas(Modifier.size(BloomSpan)) {
            // Over the animation the ring grows from half a satellite to BloomRadius while its
            // alpha fades from 0.22 to 0, centred on the orb in the box's bottom-end corner.
            val p = ripple.value
            if (p < 1f) drawCircle(
                color = inkC.copy(alpha = (1f - p) * 0.22f),
                radius = satHalfPx + (BloomRadius.toPx() - satHalfPx) * p,
                center = Offset(size.width - OrbSize.toPx() / 2f, size.height - OrbSize.toPx() / 2f),
                style = Stroke(1.5.dp.toPx()),
            )
        }
        // 卫星按钮：展开时依次冒出。
        actions.forEachIndexed { i, act ->
            val sat by animateFloatAsState(
                if (open) 1f else 0f,
                if (open) tween(220, i * 40, Motion.Emphasized) else tween(120, 0, Motion.Exit),
                label = "sat$i"
            )
            // Satellites are offset from the bottom-end corner by R times the unit direction,
            // scaled by sat, so they slide out from the orb and back in; opening staggers them
            // 40ms apart, closing moves them all at once.
            val a = angles[i]
            val selected = picked == i
            Box(
                Modifier.align(Alignment.BottomEnd)
                    .offset(
                        R * (kotlin.math.cos(a) * sat),
                        R * (kotlin.math.sin(a) * sat)
                    )
                    .graphicsLayer {
                        // Scale runs from 0.55 closed to 1 open, and a selected satellite is
                        // enlarged by 1.14, so a fully open selected one is 1.14.
                        val s = (0.55f + sat * 0.45f) * (if (selected) 1.14f else 1f)
                        scaleX = s; scaleY = s; alpha = sat
                    }
                    .shadow(if (selected) 10.dp else 6.dp, CircleShape)
                    .size(SatSize).clip(CircleShape)
                    .background(if (selected) inkC else orbPlate)
                    .border(1.dp, orbRim, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                LeziIcon(
                    act.icon,
                    19.dp,
                    if (selected) OnAccent else OnNight,
                    1.85f
                )
            }
        }

        // 主球。
        Box(
            Modifier
                .align(Alignment.BottomEnd)
                .graphicsLayer { translationY = breathe.value; scaleX = orbScale; scaleY = orbScale }
                .shadow(if (dark) 16.dp else if (open) 14.dp else 12.dp, CircleShape, ambientColor = orbGlow, spotColor = orbGlow).size(OrbSize)
                .clip(CircleShape).background(orbPlate)
                .border(1.dp, orbRim, CircleShape)
                .pointerInput(Unit) {
                    // Each gesture starts at a press; state from the previous gesture is not
                    // carried over except the current value of open.
                    awaitEachGesture {
                        val down = awaitFirstDown(requireUnconsumed = false)
                        onGestureActive(true)
                        val startedAt = SystemClock.uptimeMillis()
                        val center = Offset(size.width / 2f, size.height / 2f)
                        // If the fan is already open, for example after a tap with no onTap, this
                        // press starts straight in pick mode.
                        var opened = open                 // 长按真正触发、或扇已开后置 true
                        val wasClosed = !open             // 本次手势才展开的菜单，指针丢失时收起
                        var hovered = -1
                        try {
                            while (true) {
                                val event = if (opened) {
                                    awaitPointerEvent(PointerEventPass.Main)
                                } else {
                                    // Waits only for the rest of the long-press window, never
                                    // below 1ms; a move after 150ms leaves a 50ms wait.
                                    withTimeoutOrNull(max(LongPressMs - (SystemClock.uptimeMillis() - startedAt), 1L)) {
                                        awaitPointerEvent(PointerEventPass.Main)
                                    }
                                }
                                // A null result means the window ran out with no event, so the fan
                                // opens now rather than on the next move.
                                if (event == null) {
                                    // 长按阈值到点：展开并立刻给触感；不等第一个 move。
                                    open = true
                                    feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                                    opened = true
                                    continue
                                }
                                // If the pressed pointer is gone from the event, the gesture is
                                // treated as lost; the fan is closed only if this same gesture
                                // opened it.
                                val tracked = event.changes.firstOrNull { it.id == down.id } ?: run {
                                    if (opened && wasClosed) open = false
                                    picked = -1
                                    return@awaitEachGesture
                                }
                                if (!opened) {
                                    // A release inside the window is a tap.
                                    if (tracked.changedToUpIgnoreConsumed()) {
                                        // 单击：立即执行 onTap；为空则展开菜单。
                                        if (currentTap != null) currentTap?.invoke() else open = true
                                        picked = -1
                                        break
                                    }
                                    // Move events can keep arriving past the window without a
                                    // timeout, so the threshold is checked here as well, and the
                                    // same event then falls through to the pick logic below.
                                    if (SystemClock.uptimeMillis() - startedAt >= LongPressMs) {
                                        open = true
                                        feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                                        opened = true
                                    }
                                }
                                if (opened) {
                                    if (tracked.changedToUpIgnoreConsumed()) {
                                        // Releasing over a satellite runs its action; releasing
                                        // anywhere else just closes the fan. getOrNull returns
                                        // null for an index past the list, so nothing runs then.
                                        if (hovered >= 0) latestActions.getOrNull(hovered)?.onPick?.invoke()
                                        open = false
                                        picked = -1
                                        break
                                    }
                                    // center is the orb centre in the orb's own coordinates,
                                    // matching the origin the satellite offsets are measured from.
                                    val idx = hitSatellite(center, deadRadiusPx, latestAngles, rPx, tracked.position)
                                    // picked and the haptic tick change only when the hovered
                                    // index changes, so the tick fires once per satellite entered,
                                    // not on every move.
                                    if (idx != hovered) {
                                        picked = idx
                                        if (idx >= 0) feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                        hovered = idx
                                    }
                                    // Moves are consumed only once the fan is open.
                                    tracked.consume()
                                }
                            }
                        } finally { onGestureActive(false) }
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            // 外圈弧线缓慢转动。
            Canvas(Modifier.size(OrbSize)) {
                // A 100° arc of radius 15dp, whose start angle turns once every six seconds.
                val startDeg = ringSpin.value
                val sweepDeg = 100f
                drawArc(
                    color = inkSoft,
                    startAngle = startDeg, sweepAngle = sweepDeg, useCenter = false,
                    topLeft = Offset(center.x - 15.dp.toPx(), center.y - 15.dp.toPx()),
                    size = Size(15.dp.toPx() * 2f, 15.dp.toPx() * 2f),
                    style = Stroke(1.6.dp.toPx())
                )
            }
            LeziIcon("spark", 17.dp, OnNight, 1.7f)
        }
    }
}

/** 双判据命中：距球 <死区=无；距卫星圆心 30dp 内最近者胜；报角容差作后备。 */
private fun Density.hitSatellite(
    center: Offset,
    deadRadiusPx: Float,
    angles: List<Float>,
    radiusPx: Float,
    touch: Offset,
): Int {
    // Distances are measured from the orb centre; inside the dead radius nothing is hit.
    val d = touch - center
    val dist = d.getDistance()
    if (dist < deadRadiusPx) return -1
    var bestIdx = -1
    var bestDist = Float.MAX_VALUE
    // First criterion: the nearest satellite centre within 30dp wins. With R = 78dp the satellite
    // at π sits at (-78, 0), so a touch at (-70, 10) is about 12.8dp away and picks it.
    angles.forEachIndexed { i, a ->
        val sat = Offset(center.x + kotlin.math.cos(a) * radiusPx, center.y + kotlin.math.sin(a) * radiusPx)
        val pd = (touch - sat).getDistance()
        if (pd < 30.dp.toPx() && pd < bestDist) { bestDist = pd; bestIdx = i }
    }
    if (bestIdx >= 0) return bestIdx
    // The angle fallback applies only beyond 0.45 of the radius, about 35dp at 78dp.
    if (dist < radiusPx * 0.45f) return -1
    val ang = atan2(d.y, d.x)
    var ai = -1
    var ad = Float.MAX_VALUE
    angles.forEachIndexed { i, a ->
        var diff = ang - a
        // Wraps the difference into [-π, π]; a touch straight up gives atan2 = -π/2, whose
        // difference from 1.5π is -2π, wrapped to 0.
        while (diff > PI) diff -= (2 * PI).toFloat()
        while (diff < -PI) diff += (2 * PI).toFloat()
        if (kotlin.math.abs(diff) < ad) { ad = kotlin.math.abs(diff); ai = i }
    }
    // The closest angle counts only when it is within 0.62 radians of the touch direction.
    return if (ad < 0.62f) ai else -1
}
