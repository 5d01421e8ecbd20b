package com.daltedex.novel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.data.AgentCard
import com.daltedex.novel.data.Message
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.Night
import com.daltedex.novel.ui.theme.OnNight
import com.daltedex.novel.ui.theme.PaperCard
import com.daltedex.novel.ui.theme.bodyTextStyle

// Message bubble content and the small callback helpers the bubbles use.
@Composable
private fun MessageBubble(message: Message) {
    // Binding the kind to k lets the Mention branch read its ids through the smart cast.
    when (val k = message.kind) {
        is Message.Kind.Text -> {
            // Both bubble kinds take 88% of the available width; plain text sits on the dark
            // background, mentions on the paper card.
            Text(message.text,
                modifier = Modifier.fillMaxWidth(0.88f)
                    .clip(RoundedCornerShape(15.dp))
                    .background(Night)
                    .padding(horizontal = 15.dp, vertical = 13.dp),
                color = OnNight, fontSize = 13.5.sp, lineHeight = 23.sp)
        }
        is Message.Kind.Mention -> MentionText(k.ids, message.text)
    }
}

@Composable
private fun MentionText(ids: List<String>, fullText: String) {
    // With no ids, the text is wrapped as-is and the mention styling is never called.
    val parts = if (ids.isEmpty()) AnnotatedString(fullText) else withMentionStyle(fullText, ids)
    Text(parts,
        modifier = Modifier.fillMaxWidth(0.88f)
            .clip(RoundedCornerShape(15.dp))
            .background(PaperCard)
            .padding(horizontal = 15.dp, vertical = 13.dp),
        color = Ink, style = bodyTextStyle().copy(fontSize = 13.5.sp, lineHeight = 24.sp))
}

// No-op handlers for bubbles that have no card or answer callback.
private val noCardAction: (AgentCard) -> Unit = {}
private val noAnswerAction: (Int, String) -> Unit = { _, _ -> }

/**
 * A null callback is skipped, so callers can pass an optional handler without checking it first.
 */
private fun notify(f: ((String) -> Unit)?, s: String) { f?.invoke(s) }
private fun notifyAnswer(f: (Int, String) -> Unit, i: Int, ans: String) { f(i, ans) }
private fun notifyCard(f: (AgentCard) -> Unit, a: AgentCard) { f(a) }
private fun notifyIndex(f: (Int) -> Unit, i: Int) { f(i) }
