/*
 * Settles the tools panel to the end opposite from the one the tap started at.
 */
package com.daltedex.novel.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState

internal suspend fun toolsGestureSettleToggle(
    base: Float,
    pullAnim: Animatable<Float, AnimationVector1D>,
    dragPull: MutableState<Float?>,
    toolsOpen: MutableState<Boolean>,
) {
    // Any positive base maps to 0f, so with the detector's base of exactly 0 or 1, 1 becomes 0 and
    // 0 becomes 1.
    val target = if (base > 0f) 0f else 1f
    settleTools(pullAnim, dragPull, toolsOpen, target)
}
