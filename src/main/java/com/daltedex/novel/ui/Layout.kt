/*
 * Chooses drawer or two-column layout from the measured width and the layout mode, and sizes the
 * side columns so the reader column keeps at least 320dp where possible. Both results reach
 * descendants through composition locals set by ProvidePaneLayout. ReadableFrame fills the content
 * area with a background colour.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.daltedex.novel.data.LayoutMode
import com.daltedex.novel.ui.theme.Paper

/** 宽屏双栏断点：AUTO 模式下可用宽度 ≥ 此值走双栏；< 此值走抽屉。 */
val PaneBreakpoint = 600.dp

/** 阅读窗宽度上限。 */
val ReadableWidth = 760.dp

private val SidebarWidth = 216.dp
private val NotesWidth = 248.dp
private val PaneDivider = 1.dp

/**
 * Outside ProvidePaneLayout these defaults apply: the drawer layout and the full, unshrunk side
 * widths.
 */
val LocalPaneLayout = compositionLocalOf { PaneLayout.DRAWER }
val LocalPaneWidths = compositionLocalOf { PaneSpec(SidebarWidth, NotesWidth, true) }

/**
 * 按窗口宽度分配两侧栏宽度：中栏至少留 320dp；
 * 不够时两侧平分扣减超出部分，各自不低于 132dp。
 */
fun paneSpec(available: Dp): PaneSpec {
    val minReader = 320.dp
    // Example: the side columns plus the divider take 465dp; with 700dp available, 380dp remain
    // beyond the reader minimum, so overflow is 85dp. Each side loses 42.5dp, giving 173.5dp and
    // 205.5dp.
    val overflow = (SidebarWidth + NotesWidth + PaneDivider) - (available - minReader)
    if (overflow <= 0.dp) return PaneSpec(SidebarWidth, NotesWidth, divider = true)
    // Once a side is held at 132dp, the reader column can end up narrower than 320dp.
    val half = overflow / 2f
    return PaneSpec(
        navWidth = (SidebarWidth - half).coerceAtLeast(132.dp),
        sideWidth = (NotesWidth - half).coerceAtLeast(132.dp),
        divider = true,
    )
}

/**
 * 按实测可用宽度注入分栏模式与各栏宽度；mode 为 AUTO 时以 [PaneBreakpoint] 判断。
 */
@Composable
fun ProvidePaneLayout(mode: LayoutMode, modifier: Modifier = Modifier.fillMaxSize(), content: @Composable () -> Unit) {
    BoxWithConstraints(modifier) {
        val layout = when (mode) {
            LayoutMode.DRAWER -> PaneLayout.DRAWER
            LayoutMode.COLUMNS -> PaneLayout.COLUMNS
            // A width of exactly 600dp counts as wide and gives columns.
            LayoutMode.AUTO -> if (maxWidth >= PaneBreakpoint) PaneLayout.COLUMNS else PaneLayout.DRAWER
        }
        // The widths are computed from the same maxWidth in every mode, even when the layout is a
        // drawer.
        CompositionLocalProvider(
            LocalPaneLayout provides layout,
            LocalPaneWidths provides paneSpec(maxWidth),
            content = content,
        )
    }
}

/**
 * 内容区：铺满底色，内容顶部居中对齐。
 *
 * background：为 null 时使用主题的 paper 底色。
 */
@Composable
fun ReadableFrame(background: Color? = null, content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize().background(background ?: Paper), Alignment.TopCenter) { content() }
}
