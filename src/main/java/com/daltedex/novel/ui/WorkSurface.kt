/*
 * Drives and draws two side drawers over a working surface: a catalog on the left and a session
 * list on the right. Each drawer has an open fraction from 0 to 1, held in WorkLayerState.
 * workLayerDrag turns a horizontal drag into live dragLeft/dragRight updates, and on release
 * launches settle in the caller's scope, which snaps the chosen drawer to 1 or 0 through
 * settleLeft/settleRight. WorkOverlay reads the same left and right fractions to slide each drawer
 * in from its edge and to fade in a tappable scrim that closes both.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.daltedex.novel.data.Agent
import com.daltedex.novel.data.Book
import com.daltedex.novel.data.LibItem
import com.daltedex.novel.data.TextKey
import com.daltedex.novel.ui.theme.PaperCard
import com.daltedex.novel.ui.theme.Scrim
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * 工作面浮层：
 * - 左：目录抽屉（{@link CatalogDrawer}）
 * - 右：会话列表抽屉（{@link SessionDrawer}）
 *
 * 由 workLayerDrag 横向拖拽驱动，松手后按进度阈值（18% / 82%）或快扫速度结算开关。
 */

val DrawerWidth: Dp = 306.dp

/**
 * Remembers one WorkLayerState per call site, so the drawer fractions and the catalog page and
 * filter survive recomposition.
 */
@Composable
internal fun rememberWorkLayerState() = remember { WorkLayerState() }

/**
 * 整面横向滑动手势：避开两侧 edgeGuard 区域起手，过 lock 距离后判定方向，滑移直接驱动 WorkLayerState。
 */
internal fun Modifier.workLayerDrag(
    state: WorkLayerState,
    scope: CoroutineScope,
    enabled: Boolean,
    haptic: HapticFeedback? = null
): Modifier {
    // When disabled, the modifier comes back without pointerInput, so toggling enabled to false
    // removes the gesture handler entirely.
    if (!enabled) return this
    return pointerInput(state, enabled) {
        // widthPx is the scale that turns finger travel into drawer fraction, so a drag of one
        // full drawer width moves the fraction by 1.
        val widthPx = DrawerWidth.toPx()
        val lockPx = GestureSpec.Lock.toPx()
        val edgeGuardPx = GestureSpec.EdgeGuard.toPx()
        val flickPx = GestureSpec.FlickDistance.toPx()
        awaitEachGesture {
            // requireUnconsumed = false lets a drag begin even when a child has already consumed
            // the down.
            val down = awaitFirstDown(requireUnconsumed = false)
            if (state.swipeLock) return@awaitEachGesture
            val startX = down.position.x
            // A down within edgeGuardPx of either screen edge is left to other handlers and never
            // drives a drawer.
            if (startX < edgeGuardPx || startX > size.width - edgeGuardPx) return@awaitEachGesture
            val sampler = SpeedSampler()
            sampler.add(down.uptimeMillis, startX)
            var side = Side.Left
            var total = 0f
            var scale = 0f
            // The fractions are snapshotted at the down, so progress is always measured from where
            // the drawers were when the finger landed.
            val baseLeft = state.left
            val baseRight = state.right
            var lastDir = false
            var captured = false
            while (true) {
                val event = awaitPointerEvent()
                // If the tracked pointer drops out of an event, the gesture is abandoned without
                // settling, and the drawer stays at its last dragged fraction.
                val change = event.changes.firstOrNull { it.id == down.id } ?: return@awaitEachGesture
                total = change.position.x - startX
                if (!captured) {
                    if (abs(total) < lockPx) {
                        // 未过 lock 距离即抬手：视为点击，不处理
                        if (change.changedToUpIgnoreConsumed()) return@awaitEachGesture
                    } else {
                        // An already-open left drawer wins, then an open right one. With both
                        // closed, rightward travel (positive total) pulls the left drawer and
                        // leftward travel pulls the right.
                        side = when {
                            baseLeft > 0f -> Side.Left
                            baseRight > 0f -> Side.Right
                            total > 0f -> Side.Left
                            else -> Side.Right
                        }
                        captured = true
                    }
                }
                // Before capture, moves are neither sampled nor consumed, so children still
                // receive small movements and taps.
                if (!captured) continue
                sampler.add(change.uptimeMillis, change.position.x)
                if (change.changedToUpIgnoreConsumed()) {
                    val velocity = sampler.speed(change.uptimeMillis)
                    // A fling needs both a sampled speed of at least 0.38 and travel of at least
                    // flickPx. A fast but short flick falls back to the progress threshold.
                    val fling = abs(velocity) >= 0.38f && abs(total) >= flickPx
                    scope.launch {
                        settle(state, side, total, velocity, fling, widthPx, baseLeft, baseRight)
                    }
                    return@awaitEachGesture
                }
                // Example: base 0 and a 153px rightward drag with widthPx 306 gives Left progress
                // 0.5. For Right, leftward (negative) travel increases progress. Progress is
                // passed to the state unclamped.
                val progress = when (side) {
                    Side.Left -> baseLeft + total / widthPx
                    Side.Right -> baseRight - total / widthPx
                }
                when (side) {
                    Side.Left -> state.dragLeft(progress)
                    Side.Right -> state.dragRight(progress)
                }
                scale = progress.coerceIn(0f, 1f)
                // The flag is true once the drawer is on the far side of settle's cutoff. For a
                // drawer that started more than half open, that means at or below 0.82; otherwise
                // it means at or above 0.18.
                val threshold = if (baseLeft > 0.5f || baseRight > 0.5f) {
                    scale <= 0.82f
                } else {
                    scale >= 0.18f
                }
                // lastDir starts false, so the first pulse fires when the flag first turns true,
                // and another fires on each later flip.
                if (threshold != lastDir) {
                    // 拖拽经过结算阈值的瞬间落一拍触感脉冲
                    haptic?.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    lastDir = threshold
                }
                // Each captured move is consumed, so underlying scrollables do not react to the
                // same drag.
                change.consume()
            }
        }
    }
}

/** 滑动结算：快扫按方向开关，否则按进度阈值，经 WorkLayerState.settle* 调度 */
private suspend fun settle(
    state: WorkLayerState,
    side: Side,
    total: Float,
    velocity: Float,
    flung: Boolean,
    widthPx: Float,
    baseLeft: Float,
    baseRight: Float
) {
    // Example with widthPx 306: starting closed, a 61px rightward drag gives about 0.2, which is
    // above 0.18, so the left drawer opens. Starting at 1, the same drag leftward gives about 0.8,
    // which is not above 0.82, so it closes.
    when (side) {
        Side.Left -> {
            val progress = (total / widthPx + baseLeft).coerceIn(0f, 1f)
            // A fling ignores progress: rightward velocity opens the left drawer, and leftward
            // velocity closes it.
            val open = if (flung) velocity > 0f else progress > if (baseLeft > 0.5f) 0.82f else 0.18f
            state.settleLeft(if (open) 1f else 0f)
        }
        Side.Right -> {
            val progress = (baseRight - total / widthPx).coerceIn(0f, 1f)
            // The right drawer mirrors this: leftward velocity opens it, and rightward velocity
            // closes it.
            val open = if (flung) velocity < 0f else progress > if (baseRight > 0.5f) 0.82f else 0.18f
            state.settleRight(if (open) 1f else 0f)
        }
    }
}

/**
 * Every callback passes straight through to one of the two drawers, except onCloseAll, which only
 * the scrim calls.
 */
@Composable
internal fun WorkOverlay(
    book: Book,
    state: WorkLayerState,
    currentKey: TextKey?,
    currentSessionId: String?,
    lib: List<LibItem>,
    agents: List<Agent>,
    onOpenItem: (TextKey) -> Unit,
    onNewDoc: (String) -> Unit,
    onAddChapter: () -> Unit,
    onPickLib: (String) -> Unit,
    onExportItem: (TextKey) -> Unit,
    onNewSession: () -> Unit,
    onOpenSession: (String) -> Unit,
    onRenameSession: (String, String?) -> Unit,
    onRemoveSession: (String) -> Unit,
    onCloseAll: () -> Unit
) {
    val density = LocalDensity.current
    val drawerPx = with(density) { DrawerWidth.toPx() }
    Box(Modifier.fillMaxSize()) {
        // 蒙层透明度跟随两侧抽屉中较大的展开进度
        val scale = max(state.left, state.right)
        // Example: a larger fraction of 0.5 gives alpha 0.13. The scrim exists only above 0.02,
        // which is once a drawer is past about 0.077 open, so a closed overlay does not catch
        // taps.
        val alpha = scale * 0.26f
        if (alpha > 0.02f) {
            // The tap uses a local interaction source and no indication, so closing via the scrim
            // shows no ripple.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Scrim.copy(alpha = alpha))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = { onCloseAll() }
                    )
            )
        }
        // 左抽屉：目录
        Surface(
            modifier = Modifier
                .width(DrawerWidth)
                .fillMaxHeight()
                .offset { IntOffset((-drawerPx * (1f - state.left)).roundToInt(), 0) },
            color = PaperCard
        ) {
            // The enclosing Surface is shifted by -drawerPx*(1-left), placing it fully off the
            // left edge at 0 and flush at 1. The page and filter are written back into state so
            // they persist while the drawer is closed.
            CatalogDrawer(
                book = book,
                currentKey = currentKey,
                page = state.catalogPage,
                filter = state.catalogFilter,
                lib = lib,
                onPageChange = { state.catalogPage = it },
                onFilterChange = { state.catalogFilter = it },
                onOpenItem = onOpenItem,
                onNewDoc = onNewDoc,
                onAddChapter = onAddChapter,
                onPickLib = onPickLib,
                onExportItem = onExportItem
            )
        }
        // 右抽屉：会话列表
        Surface(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .width(DrawerWidth)
                .fillMaxHeight()
                .offset { IntOffset((drawerPx * (1f - state.right)).roundToInt(), 0) },
            color = PaperCard
        ) {
            // This Surface is end-aligned and shifted by +drawerPx*(1-right), hiding it past the
            // right edge at 0, mirroring the left drawer.
            SessionDrawer(
                book = book,
                agents = agents,
                currentSessionId = currentSessionId,
                onNewSession = onNewSession,
                onOpenSession = onOpenSession,
                onRenameSession = onRenameSession,
                onRemoveSession = onRemoveSession
            )
        }
    }
}
