package com.daltedex.novel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.ui.theme.InkFaint
import com.daltedex.novel.ui.theme.Line
import com.daltedex.novel.ui.theme.PaperCard

@Composable
private fun ToolsPanel(
    onMemo: () -> Unit,
    onCopy: () -> Unit,
    onPreview: () -> Unit,
    onFind: () -> Unit,
    onUndo: () -> Unit,
    onRedo: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().background(PaperCard)) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 0.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                // Equal weights split each row evenly after the 9dp gaps, so the buttons in both
                // rows line up in three columns.
                ToolButton("↶", "撤销", Modifier.weight(1f), onUndo)
                ToolButton("↷", "重做", Modifier.weight(1f), onRedo)
                ToolButton("⌕", "查找", Modifier.weight(1f), onFind)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                ToolButton("✎", "快速备忘", Modifier.weight(1f), onMemo)
                ToolButton("⧉", "复制正文", Modifier.weight(1f), onCopy)
                ToolButton("▤", "预览 PNG", Modifier.weight(1f), onPreview)
            }
        }
        // The inner column has zero bottom padding, so this spacer alone sets the gap above the
        // hint.
        Spacer(Modifier.height(9.dp))
        // One line with an ellipsis, so on narrow widths the hint's tail is cut off instead of
        // wrapping, and the panel height stays the same.
        Text(
            "撤销只退最近一步 · 查找只在本章内 · 备忘进灵感箱 · 复制取全文 · 预览排成图片",
            modifier = Modifier.padding(start = 17.dp, top = 0.dp, end = 17.dp, bottom = 10.dp),
            fontSize = 10.5.sp, color = InkFaint, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // Sits outside the padded column, so the divider spans the full panel width.
        Box(Modifier.fillMaxWidth().height(1.dp).background(Line))
    }
}
