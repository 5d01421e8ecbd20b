/*
 * Settles the tools panel to the target the gesture detector chose on release, passing the
 * animation and states on unchanged.
 */
package com.daltedex.novel.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState

internal suspend fun toolsGestureSettleTarget(
    target: Float,
    pullAnim: Animatable<Float, AnimationVector1D>,
    dragPull: MutableState<Float?>,
    toolsOpen: MutableState<Boolean>,
) {
    settleTools(pullAnim, dragPull, toolsOpen, target)
}
