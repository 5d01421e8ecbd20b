package com.daltedex.novel.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 语义色板。命名按"这个颜色用来干什么"而不是"它是什么色"。
 */
data class LeziColors(
    val isDark: Boolean,
    // 纸：界面底色三档
    val paper: Color,
    val paperCard: Color,
    val paperSink: Color,
    // 墨
    val ink: Color,
    val inkSoft: Color,
    val inkFaint: Color,
    // 强调色
    val accent: Color,
    val accentSoft: Color,
    val accentEdge: Color,
    // 分隔线
    val line: Color,
    val lineFaint: Color,
    // 夜读
    val night: Color,
    val onNight: Color,
    /** 压在 [accent] 上面的字色 */
    val onAccent: Color,
    val danger: Color,
    val dangerSoft: Color,
    // 改稿工作台
    val editorPaper: Color,
    val editorDesk: Color,
    val editorShell: Color,
    val editorInk: Color,
    val editorInkSoft: Color,
    val editorInkFaint: Color,
    // ── 玻璃浮层 ────────────────────────────────────────────────────────────
    /** 这套主题是否使用半透明浮层 */
    val glass: Boolean = false,
    /** 受光盖边：浮面上沿的亮 hairline */
    val glassEdge: Color = Color.Transparent,
    /** 阴影盖边：浮面下沿的暗 hairline */
    val glassEdgeDark: Color = Color.Transparent,
    /** 悬起投影的基色 */
    val glassShadow: Color = Color.Transparent,
    /** 浮面填充不透明度的基准 */
    val glassAlpha: Float = 1f,
)
