package com.daltedex.novel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.data.AgentCard
import com.daltedex.novel.data.Message
import com.daltedex.novel.ui.theme.Accent
import com.daltedex.novel.ui.theme.AccentSoft
import com.daltedex.novel.ui.theme.InkFaint
import com.daltedex.novel.ui.theme.InkSoft
import com.daltedex.novel.ui.theme.PaperSink
import com.daltedex.novel.ui.theme.controlSurface

// Draws a single chat message with its header, body, mention chips, agent cards and action buttons.
@Composable
internal fun MessageBubble(
    m: Message,
    live: Boolean,
    onLongPress: () -> Unit,
    actions: List<BubbleAction> = emptyList(),
    cards: List<AgentCard> = emptyList(),
    onCardAction: (AgentCard) -> Unit = {},
    onCardAsk: (cardIndex: Int, text: String) -> Unit = { _, _ -> },
    onCardSkip: ((cardIndex: Int) -> Unit)? = null,
    mentionNames: List<String> = emptyList(),
    groupMode: Boolean = false,
    onCallMention: ((String) -> Unit)? = null,
) {
    // Keyed on Unit, so the tap detector is set up once and is not restarted on recomposition. It
    // is attached only to the header; the body sits in a SelectionContainer, where long press
    // selects words instead.
    val pressModifier = Modifier.pointerInput(Unit) { detectTapGestures(onLongPress = { onLongPress() }) }
    val timeLabel = buildString {
        // The user is always shown as "我"; a blank speaker name falls back to "AI".
        append(if (m.fromUser) "我" else m.by.ifBlank { "AI" })
        // The clock and duration parts are appended only when non-blank, giving "name · clock · 用了
        // duration" or any shorter prefix of it.
        clockLabel(m.at).takeIf { it.isNotBlank() }?.let { append(" · ").append(it) }
        durationLabel(m.elapsedMs).takeIf { it.isNotBlank() }?.let { append(" · 用了 ").append(it) }
    }
    if (m.fromUser) {
        // 气泡靠右（跟用户气泡同一条右边界）+ 头行也靠右，时间和用户气泡贴着。
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
            Text(
                timeLabel,
                color = InkFaint,
                fontSize = 10.5.sp,
                modifier = pressModifier
                    .padding(end = 4.dp, bottom = 7.dp),
            )
            // 用 SelectionContainer 让消息可以长按选词。
            SelectionContainer { messageBodyText(m) }
        }
    } else {
        // 群聊模式下：正文里提到的其他角色（不含发言者本人）可以被叫来接着说。
        val callable = if (groupMode && mentionNames.isNotEmpty()) {
            // This is an exact string match against the speaker, so a character is never offered a
            // chip to call itself. Outside group mode, or with no names, the list stays empty and
            // no chips are drawn.
            mentionNamesIn(m.text, mentionNames).filter { it != m.by }
        } else emptyList()
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(
                modifier = pressModifier.padding(start = 4.dp, bottom = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (groupMode && m.by.isNotBlank()) {
                    SpeakerDot(m.by)
                    Spacer(Modifier.width(5.dp))
                }
                Text(timeLabel, color = InkFaint, fontSize = 10.5.sp)
            }
            StepList(m.steps, live, m.elapsedMs)
            // This checks isEmpty, not isBlank, so whitespace-only text goes to the body rather
            // than the placeholder.
            if (m.text.isEmpty()) {
                // 空正文：占位点表示 AI 还在写。
                Text(
                    "…",
                    color = InkSoft,
                    fontSize = 13.5.sp,
                    modifier = Modifier
                        .fillMaxWidth(0.86f)
                        .controlSurface(
                            RoundedCornerShape(13.dp),
                            fill = PaperSink,
                            showShadow = true,
                        )
                        .padding(horizontal = 13.dp, vertical = 11.dp),
                )
            } else {
                // Unlike the user branch, AI bodies are rendered with the mention names.
                SelectionContainer { messageBodyMentions(mentionNames, m) }
            }
            // 被提到的角色：每个一个 chip，点一下叫他接着说。
            if (callable.isNotEmpty() && onCallMention != null) {
                Spacer(Modifier.height(7.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (name in callable) {
                        // Keyed on the callback and the name, so each chip keeps the same click
                        // lambda across recompositions until one of them changes.
                        val mentionAction = remember(onCallMention, name) { { onCallMention(name) } }
                        Row(
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(AccentSoft.copy(alpha = 0.6f))
                                .clickable(onClick = mentionAction)
                                .padding(horizontal = 9.dp, vertical = 5.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            LeziIcon("user", 10.dp, Accent, 1.8f)
                            Spacer(Modifier.width(4.dp))
                            Text(
                                "叫 $name 接着说",
                                color = Accent,
                                fontSize = 10.5.sp,
                            )
                        }
                    }
                }
            }
            if (cards.isNotEmpty()) {
                Spacer(Modifier.height(9.dp))
                cards.forEachIndexed { ci, card ->
                    // 只有未完成的卡片、且给了 onCardSkip 时才能跳过。
                    val askAction = remember(onCardAsk, ci) { { text: String -> onCardAsk(ci, text) } }
                    val actionAction = remember(onCardAction, card) { { onCardAction(card) } }
                    // When the card is done or no skip handler is given, skipAction is null. The
                    // remember sits inside the condition, so it is only composed while skipping is
                    // allowed.
                    val skipAction = if (onCardSkip != null && !card.done) {
                        remember(onCardSkip, ci) { { onCardSkip(ci) } }
                    } else null
                    AgentCardView(card, askAction, actionAction, skipAction)
                    Spacer(Modifier.height(7.dp))
                }
            }
            // 消息下方的操作按钮。
            if (actions.isNotEmpty()) {
                Row(
                    modifier = Modifier.padding(start = 2.dp, top = 7.dp),
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (action in actions) {
                        Text(
                            action.label,
                            color = InkSoft,
                            fontSize = 10.5.sp,
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .clickable(onClick = action.run)
                                .padding(horizontal = 6.dp, vertical = 3.dp),
                        )
                    }
                }
            }
        }
    }
}
