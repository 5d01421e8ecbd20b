/*
 * Plays a one-shot entrance fade with an optional upward slide. A remembered shown flag starts
 * false, a LaunchedEffect flips it after a delay, and two animateFloatAsState tweens drive alpha
 * and translationY toward their new targets. Both values are read inside graphicsLayer, so each
 * frame updates layer properties instead of re-laying out. RiseIn staggers a full-width Column by
 * its index, and fadeInOnce applies the same pattern to any modifier.
 */
package com.daltedex.novel.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * 整页"上浮淡入"入场动效。
 * 延迟 = 锚点索引 × 45ms，translateY 14dp→0 + opacity。
 */
@Composable
fun RiseIn(
    /** 锚点顺序，决定逐锚点延迟（超过 4 按 4 算） */
    index: Int,
    modifier: Modifier = Modifier,
    rise: Boolean = true,
    /** 先让出给别的入场，再逐锚点起飞（ms） */
    leadMs: Int = 0,
    content: @Composable ColumnScope.() -> Unit,
) {
    // 第 5 个以后的锚点与第 5 个同一拍起飞
    val step = index.coerceAtMost(4)
    val riseDp = 14.dp
    // translationY takes pixels, so the 14dp offset is converted here; at density 2 the content
    // starts 28px low.
    val riseFullPx = with(LocalDensity.current) { riseDp.toPx() }
    val shown = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // This waits leadMs plus 45ms per capped step, so leadMs 100 and index 7 give 100 + 45 × 4
        // = 280ms. Keyed on Unit, it runs once per entry into composition, and later changes to
        // index or leadMs have no effect.
        delay(leadMs + 45L * step)
        shown.value = true
    }
    val alpha by animateFloatAsState(
        targetValue = if (shown.value) 1f else 0f,
        animationSpec = tween(280, easing = Motion.Standard),
        label = "riseAlpha$index",
    )
    // With rise false, the target is 0 from the start, so only the fade plays.
    val rise by animateFloatAsState(
        targetValue = if (shown.value || !rise) 0f else riseFullPx,
        animationSpec = tween(340, easing = Motion.Standard),
        label = "riseOffset$index",
    )
    Column(
        modifier = modifier
            .fillMaxWidth()
            .graphicsLayer {
                this.alpha = alpha
                translationY = rise
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/**
 * 淡入并自下而上微移 riseDp（dp）。
 * 只在首次合成时起飞一次（与 RiseIn 同一模板）。
 */
@Composable
fun Modifier.fadeInOnce(
    durationMs: Int = 320,
    riseDp: Float = 0f,
    delayMs: Int = 0,
): Modifier {
    val shown = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // A zero or negative delay skips the wait and flips the flag on the first effect run.
        if (delayMs > 0) delay(delayMs.toLong())
        shown.value = true
    }
    val alpha by animateFloatAsState(
        targetValue = if (shown.value) 1f else 0f,
        animationSpec = tween(durationMs, easing = Motion.Standard),
        label = "fadeOnceAlpha",
    )
    val rise by animateFloatAsState(
        targetValue = if (shown.value) 0f else riseDp,
        animationSpec = tween(durationMs + 60, easing = Motion.Standard),
        label = "fadeOnceRise",
    )
    return graphicsLayer {
        this.alpha = alpha
        // riseDp is in dp and is converted inside the layer block; 8f at density 3 starts 24px
        // low.
        translationY = rise.dp.toPx()
    }
}
