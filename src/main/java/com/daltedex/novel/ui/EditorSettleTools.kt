/*
 * Settles the tools panel with a fixed target of 0f by passing the caller's animation and both
 * states to settleTools.
 */
package com.daltedex.novel.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState

internal suspend fun editorSettleTools(
    pullAnim: Animatable<Float, AnimationVector1D>,
    dragPull: MutableState<Float?>,
    toolsOpen: MutableState<Boolean>,
) {
    settleTools(pullAnim, dragPull, toolsOpen, 0f)
}
