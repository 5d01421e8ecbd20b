/*
 * Lays out the headers and rows of a contents tree. SectionHead stacks a title over a smaller
 * caption and can end with one trailing control. TreeRow indents an entry by its depth, can draw
 * an arrow that turns when open, and sends taps, long presses, arrow taps and the ＋ mark to
 * separate callbacks.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.ui.theme.Accent
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.InkFaint
import com.daltedex.novel.ui.theme.InkSoft

/** 目录段头：标题 + 说明，右侧可放一个操作。 */
@Composable
internal fun SectionHead(title: String, sub: String, trailing: (@Composable () -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 18.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the text column take the free width, which pushes the trailing control
        // to the right edge.
        Column(Modifier.weight(1f)) {
            Text(title, color = Ink, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(3.dp))
            Text(sub, color = InkFaint, fontSize = 11.sp)
        }
        if (trailing != null) trailing()
    }
}

/**
 * 目录树的一行：缩进 + 展开箭头（[open] 为 null 时不画）+ 标题 + 右侧小字。
 * 点按走 [onClick]，长按走 [onLongClick]（没有时走 [onRename]）。
 */
@Composable
internal fun TreeRow(
    indentDp: Int,
    head: String,
    open: Boolean?,
    meta: String?,
    onClick: () -> Unit,
    onToggle: (() -> Unit)? = null,
    isVolume: Boolean = false,
    onNew: (() -> Unit)? = null,
    onRename: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    faint: Boolean = false,
) {
    // Each unit of indentDp adds 30dp to the 20dp base, so depth 2 starts at 80dp. A long press
    // uses onLongClick, falls back to onRename, and does nothing when both are null.
    Row(
        Modifier.fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongClick ?: onRename)
            .padding(start = 20.dp + (indentDp * 30).dp, end = 20.dp, top = 12.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (open != null) {
            // The arrow turns 90 degrees when open. It gets its own click only when onToggle is
            // given; otherwise a tap on it reaches the row's onClick.
            LeziIcon(
                Ic.chev, size = 12.dp, tint = InkFaint, rotate = if (open) 90f else 0f,
                modifier = if (onToggle != null) Modifier.clickable(onClick = onToggle) else Modifier,
            )
            Spacer(Modifier.width(8.dp))
        }
        // The title takes all width not used by the arrow, meta and ＋, and is cut to one line with
        // an ellipsis, so long titles never push those off the row.
        Text(
            head, Modifier.weight(1f),
            color = if (faint) InkFaint else Ink,
            fontSize = if (isVolume) 14.sp else 13.5.sp,
            fontWeight = if (isVolume) FontWeight.Medium else FontWeight.Normal,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        if (meta != null) Text(meta, color = InkSoft, fontSize = 11.sp)
        if (onNew != null) {
            // The ＋ mark has its own clickable, so a tap on it calls onNew and does not also fire
            // the row's onClick.
            Text("＋", color = Accent, fontSize = 14.sp, modifier = Modifier.padding(start = 10.dp).clickable(onClick = onNew))
        }
    }
}
