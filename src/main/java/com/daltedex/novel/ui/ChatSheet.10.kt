package com.daltedex.novel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.data.AgentCard
import com.daltedex.novel.ui.theme.accent
import com.daltedex.novel.ui.theme.controlSurface
import com.daltedex.novel.ui.theme.ink
import com.daltedex.novel.ui.theme.inkFaint
import com.daltedex.novel.ui.theme.inkSoft
import com.daltedex.novel.ui.theme.line
import com.daltedex.novel.ui.theme.paper
import com.daltedex.novel.ui.theme.paperCard
import com.daltedex.novel.ui.theme.paperSink
import kotlin.text.isBlank

/**
 * Draws one agent card: an "ask" card shows its question with the answer options,
 * any other kind shows an action button.
 */
@Composable
fun AgentCardView(
    card: AgentCard,
    onAsk: (String) -> Unit,
    onAction: () -> Unit,
    onSkip: (() -> Unit)? = null
) {
    // Any kind other than exactly "ask" renders as an action card.
    val isAsk = card.kind == "ask"
    Column(modifier = Modifier.fillMaxWidth(0.92f)
        .controlSurface(RoundedCornerShape(12.dp), paperCard)
        .border(1.dp, if (isAsk) accent.copy(alpha = 0.28f) else line, RoundedCornerShape(12.dp))
        .padding(horizontal = 13.dp, vertical = 11.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            LeziIcon(if (isAsk) "chat" else "spark", 13.dp, if (isAsk) accent else inkSoft, 1.7f)
            Spacer(Modifier.width(6.dp))
            // Only ask cards change their header when done; action cards keep the same header.
            Text(if (card.done && isAsk) "已经问过你了" else if (isAsk) "它想确认一下" else "它可以帮你做",
                color = if (isAsk) accent else inkFaint, fontSize = 10.sp, letterSpacing = 0.04.sp)
        }
        Spacer(Modifier.height(7.dp))
        Text(card.title, color = ink, fontSize = 13.sp, fontWeight = FontWeight.Medium, lineHeight = 20.sp)
        // The body is skipped when blank or identical to the title, so the same text never shows
        // twice; it is capped at four lines.
        if (card.body.isNotBlank() && card.body != card.title) {
            Spacer(Modifier.height(5.dp))
            Text(card.body, color = inkSoft, fontSize = 11.5.sp, lineHeight = 18.sp, maxLines = 4, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.height(10.dp))
        if (isAsk) {
            // Once answered, the options are replaced by the recorded answer, and a blank answer
            // shows the "decide yourself" wording instead of an empty choice.
            if (card.done) {
                Text(if (card.answer.isBlank()) "你说：你自己定" else "你选了：${card.answer}", color = inkSoft, fontSize = 11.5.sp, lineHeight = 18.sp)
            } else if (card.options.isEmpty()) {
                Text("在下面直接回它就行", color = inkFaint, fontSize = 11.sp)
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each option's text is passed to onAsk as shown.
                    card.options.forEach { opt ->
                        Text(opt, color = ink, fontSize = 12.sp, lineHeight = 18.sp,
                            modifier = Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .background(paperSink)
                                .clickable { onAsk(opt) }
                                .padding(horizontal = 11.dp, vertical = 9.dp))
                    }
                    // The skip entry appears only when the caller passes onSkip.
                    if (onSkip != null) Text("你自己定，先做起来", color = inkFaint, fontSize = 11.5.sp,
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable { onSkip() }
                            .padding(horizontal = 11.dp, vertical = 8.dp))
                }
            }
        } else {
            // A done action card gets no click handler, so onAction cannot fire again once the
            // card is marked done.
            Text(if (card.done) "已执行" else "执行", color = if (card.done) inkFaint else paper,
                fontSize = 12.sp, fontWeight = FontWeight.Medium,
                modifier = Modifier.clip(RoundedCornerShape(8.dp))
                    .background(if (card.done) line else ink)
                    .then(if (card.done) Modifier else Modifier.clickable { onAction() })
                    .padding(horizontal = 15.dp, vertical = 8.dp))
        }
    }
}
