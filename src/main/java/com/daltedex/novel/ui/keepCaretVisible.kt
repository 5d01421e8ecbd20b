/*
 * In typewriter mode, finds the caret's position in the viewport by adding its paragraph top from
 * paraTops to the Y offset in caretMark, then subtracting the current scroll.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import com.daltedex.novel.data.ReadingPrefs
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

// 打字机模式：光标不在可视区高度 0.26~0.62 之间时，滚动使其位于约 0.34 处
suspend fun keepCaretVisible(prefs: ReadingPrefs, paraTops: Map<Int, Float>, vhPx: Float, scroll: ScrollState, caretMark: MutableState<Triple<Int, Float, Int>?>) {
    if (!prefs.typewriter) return
    val mark = caretMark.value ?: return
    val top = paraTops[mark.first]              // 段顶 Y
    if (top == null || vhPx <= 0f) return
    val cur = mark.second + top - scroll.value
    if (cur < vhPx * 0.26f || cur > vhPx * 0.62f)
        // For example, with vhPx at 1000 the caret lands 340px below the viewport top, and the
        // target is clamped to the scroll range.
        scroll.animateScrollTo((mark.second + top - vhPx * 0.34f).toInt().coerceIn(0, scroll.maxValue.coerceAtLeast(0)))
}
