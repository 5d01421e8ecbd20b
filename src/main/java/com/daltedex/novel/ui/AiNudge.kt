/*
 * Draws two stateless Compose rows. One is a tappable card saying AI is not connected yet, and it
 * passes the tap to onOpenStudio. The other is a label/value status row that can carry an optional
 * action link. Callers decide what each tap does.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.daltedex.novel.ui.theme.Accent
import com.daltedex.novel.ui.theme.controlSurface
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.InkFaint
import com.daltedex.novel.ui.theme.InkSoft
import com.daltedex.novel.ui.theme.Line
import com.daltedex.novel.ui.theme.PaperCard
import com.daltedex.novel.ui.theme.PaperSink

/**
 * Modifier order matters here. The first two paddings sit outside the surface and border as a
 * margin. pressDim wraps the whole card, so a tap anywhere on it calls onOpenStudio. The last
 * padding insets the content inside the border.
 */
@Composable
internal fun AiNudge(onOpenStudio: () -> Unit, modifier: Modifier = Modifier) {
    // 留一行文字提示，点它跳到工作室。
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .padding(top = 4.dp, bottom = 12.dp)
            .controlSurface(RoundedCornerShape(13.dp), PaperCard)
            .border(1.dp, Line, RoundedCornerShape(13.dp))
            .pressDim(onClick = onOpenStudio)
            .padding(horizontal = 13.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(30.dp)
                .controlSurface(RoundedCornerShape(9.dp), PaperSink),
            contentAlignment = Alignment.Center,
        ) {
            LeziIcon("spark", 16.dp, Accent, 1.6f)
        }
        Spacer(Modifier.width(11.dp))

        // Weight 1f gives the two text lines whatever width is left, so the hint wraps here
        // instead of pushing the call-to-action off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "AI 还没接入",
                color = Ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = "去工作室填一个中转站地址，AI 就能读你的稿子",
                color = InkFaint,
                fontSize = 11.sp,
                lineHeight = 16.sp,
            )
        }
        Spacer(Modifier.width(8.dp))
        // softWrap off and maxLines 1 keep the call-to-action on one line at the right edge.
        Text(
            text = "去配置",
            color = Accent,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            softWrap = false,
            maxLines = 1,
            modifier = Modifier.padding(start = 2.dp),
        )
        LeziIcon("chev", 13.dp, Accent, 1.8f)
    }
}

/**
 * ok only switches the value color between Ink and InkFaint. The action link shows only when
 * action is non-blank and onAction is set, so a label without a callback shows nothing.
 */
@Composable
internal fun StatusLine(label: String, value: String, ok: Boolean = true, action: String = "", onAction: (() -> Unit)? = null) {
    // pressDim is added only when onAction is non-null; otherwise the row has no click handling.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onAction == null) Modifier else Modifier.pressDim(onClick = onAction))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 72dp label width lines up values across stacked StatusLine rows; a longer
        // label wraps within it.
        Text(label, color = InkSoft, fontSize = 12.5.sp, modifier = Modifier.width(72.dp))
        Text(
            value,
            color = if (ok) Ink else InkFaint,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 18.sp,
            modifier = Modifier.weight(1f),
        )
        if (action.isNotBlank() && onAction != null) {
            Text(action, color = Accent, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            LeziIcon("chev", 12.dp, Accent, 1.8f)
        }
    }
}
