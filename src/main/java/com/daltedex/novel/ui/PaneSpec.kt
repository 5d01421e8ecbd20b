package com.daltedex.novel.ui

import androidx.compose.ui.unit.Dp

/** 当前断点的栏宽与分隔设置。 */
data class PaneSpec(
    /** 左栏（书架）宽。 */
    val navWidth: Dp,
    /** 右栏（目录）宽。 */
    val sideWidth: Dp,
    /** 栏间是否画竖向分隔线。 */
    val divider: Boolean,
)
