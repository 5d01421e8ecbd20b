package com.daltedex.novel.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.ui.theme.Accent
import com.daltedex.novel.ui.theme.AccentSoft
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.InkFaint
import com.daltedex.novel.ui.theme.InkSoft
import com.daltedex.novel.ui.theme.Line
import com.daltedex.novel.ui.theme.PaperSink
import com.daltedex.novel.ui.theme.controlSurface

/** 改写建议面板：列出改写后的说法候选，点一条填进输入框。 */
@Composable
fun AnimatedVisibilityScope.RewritePanel(
    items: List<String>,
    loading: Boolean,
    error: String?,
    onPick: (String) -> Unit,
    onClose: () -> Unit,
) {
    // The list is capped at 168dp and scrolls beyond that, so long results don't push the input
    // off screen.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp)
            .padding(bottom = 9.dp),
    ) {
        // 标题行：点 × 收起
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Order matters: loading wins over items, so old candidates still on screen show the
            // loading title. Not loading with no items falls to the failed title, even when error
            // is null.
            Text(
                when {
                    loading -> "正在改写…"
                    items.isNotEmpty() -> "改写后的说法 · 点一条填进输入框"
                    else -> "没改成"
                },
                fontSize = 10.5.sp,
                color = InkFaint,
                modifier = Modifier.weight(1f),
            )
            // Padding sits after clickable, so the tap area and ripple include it. The ripple is
            // clipped to the 6dp corners.
            Text(
                "×",
                fontSize = 12.sp,
                color = InkFaint,
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .clickable { onClose() }
                    .padding(horizontal = 6.dp, vertical = 2.dp),
            )
        }
        Spacer(Modifier.height(6.dp))
        // 失败：报错提示
        if (error != null) {
            // The error box does not hide the list; any items still present render below it.
            Text(
                error,
                fontSize = 11.5.sp,
                color = InkSoft,
                modifier = Modifier
                    .fillMaxWidth()
                    .controlSurface(RoundedCornerShape(11.dp), bg = PaperSink)
                    .padding(horizontal = 11.dp, vertical = 9.dp),
            )
        }
        // 候选列表，超出高度滚动
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 168.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The whole row is the tap target, including the number badge and padding.
            items.forEachIndexed { index, sentence ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(11.dp))
                        .border(1.dp, Line, RoundedCornerShape(11.dp))
                        .background(PaperSink)
                        .clickable { onPick(sentence) }
                        .padding(horizontal = 11.dp, vertical = 9.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Badges are 1-based: the first item shows 1.
                    Text(
                        (index + 1).toString(),
                        fontSize = 9.5.sp,
                        color = Accent,
                        modifier = Modifier
                            .padding(end = 8.dp)
                            .clip(RoundedCornerShape(5.dp))
                            .background(AccentSoft)
                            .padding(horizontal = 5.dp, vertical = 1.dp),
                    )
                    // Display is cut at four lines, but onPick receives the whole sentence, so a
                    // picked candidate is never truncated.
                    Text(
                        sentence,
                        fontSize = 11.5.sp,
                        color = Ink,
                        lineHeight = 18.sp,
                        modifier = Modifier.weight(1f),
                        maxLines = 4,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
