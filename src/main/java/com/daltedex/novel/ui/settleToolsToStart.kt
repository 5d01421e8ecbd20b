package com.daltedex.novel.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState

// 把工具托盘的拉出量归零（闭合）
suspend fun settleToolsToStart(
    pullAnim: Animatable<Float, AnimationVector1D>,
    dragPull: MutableState<Float?>,
    toolsOpen: MutableState<Boolean>
) = settleTools(pullAnim, dragPull, toolsOpen, 0f)
