/*
 * Renders the pieces of a chat sheet in Jetpack Compose: message bubbles, a collapsible list of AI
 * steps, agent cards, and a panel of rewrite suggestions. It also holds helpers that find and
 * colour @Name mentions and pick a colour per speaker. MessageBubble is the entry point for each
 * message. It builds a header from clockLabel and durationLabel. For non-user messages it then
 * stacks StepList, the mention-styled body, call chips from mentionNamesIn, and one AgentCardView
 * per card. Callbacks flow down from the caller, wrapped per card index or name. The only UI state
 * held here is StepList's remembered expanded flag; everything else is derived from parameters on
 * each recomposition.
 */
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
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.remember
import androidx.compose.ui.input.pointer.pointerInput
import com.daltedex.novel.data.AgentCard
import com.daltedex.novel.data.Message
import com.daltedex.novel.data.durationLabel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import androidx.compose.ui.text.AnnotatedString
import com.daltedex.novel.ui.theme.Night
import com.daltedex.novel.ui.theme.OnNight
import com.daltedex.novel.ui.theme.PaperCard
import com.daltedex.novel.ui.theme.bodyTextStyle
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.mutableStateOf
import com.daltedex.novel.data.AiStep
import androidx.compose.ui.text.font.FontWeight
import com.daltedex.novel.ui.theme.Paper
import kotlin.text.isBlank
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.Dp

/** 改写建议面板：列出改写后的说法候选，点一条填进输入框。 */
@Composable
fun AnimatedVisibilityScope.RewritePanel(
    items: List<String>,
    loading: Boolean,
    error: String?,
    onPick: (String) -> Unit,
    onClose: () -> Unit,
) {
    // The panel is stateless: loading, error and items all come from the caller, and a pick or a
    // close is reported back through onPick or onClose.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp)
            .padding(bottom = 9.dp),
    ) {
        // 标题行：点 × 收起
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The title checks loading first, so stale items still show the in-progress title
            // while a new request runs. The failure text appears only when loading is false and
            // items is empty, which includes the case where error is set.
            Text(
                when {
                    loading -> "正在改写…"
                    // Reached only when not loading, so the tap hint shows exactly when there are
                    // candidates to tap.
                    items.isNotEmpty() -> "改写后的说法 · 点一条填进输入框"
                    else -> "没改成"
                },
                fontSize = 10.5.sp,
                color = InkFaint,
                modifier = Modifier.weight(1f),
            )
            // The close button has its own small clip and padding so its tap area stays tight
            // around the ×, separate from the weighted title.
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
        // The 6dp gap sits below the header in every state, so the error box and the list always
        // start at the same offset.
        Spacer(Modifier.height(6.dp))
        // 失败：报错提示
        if (error != null) {
            // An error and a list can both be visible when the caller supplies both. The error
            // sits above the candidates and is not clickable.
            Text(
                error,
                fontSize = 11.5.sp,
                color = InkSoft,
                modifier = Modifier
                    .fillMaxWidth()
                    .controlSurface(RoundedCornerShape(11.dp), color = PaperSink)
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
            // Badge numbers start at 1, so the first candidate shows "1". The whole row is the tap
            // target and passes the exact sentence string to onPick.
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
                    // The number badge pads before and after its background, giving an inner pill
                    // with 8dp of outer spacing before the sentence.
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
                    // The weight lets the sentence take the remaining width after the badge. Long
                    // candidates are cut to four lines with an ellipsis, but onPick still receives
                    // the full text.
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
    // The long-press detector is attached only to the header row. The body sits in a
    // SelectionContainer, where a long press selects text instead.
    val pressModifier = Modifier.pointerInput(Unit) { detectTapGestures(onLongPress = { onLongPress() }) }
    // Example: an AI message with by blank and at set to 14:05 gives "AI · 14:05". A part is
    // appended only when its label is not blank, so a missing time or duration leaves no dangling
    // separator.
    val timeLabel = buildString {
        append(if (m.fromUser) "我" else m.by.ifBlank { "AI" })
        clockLabel(m.at).takeIf { it.isNotBlank() }?.let { append(" · ").append(it) }
        durationLabel(m.elapsedMs).takeIf { it.isNotBlank() }?.let { append(" · 用了 ").append(it) }
    }
    // User messages get the right-aligned, dark-bubble layout with no steps, cards, chips or
    // actions. Those parameters are ignored on this branch.
    if (m.fromUser) {
        // 气泡靠右（跟用户气泡同一条右边界）+ 头行也靠右，时间和用户气泡贴着。
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
            // The 4dp end padding lines the time up with the bubble's right edge, because both sit
            // in an End-aligned column.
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
            // Names are matched by mentionNamesIn, so overlapping names resolve to the longest
            // one. The speaker is then removed, so a message that mentions its own author offers
            // no chip for them.
            mentionNamesIn(m.text, mentionNames).filter { it != m.by }
        } else emptyList()
        // The non-user layout is left-aligned. Its children appear in a fixed order: header,
        // steps, body, mention chips, cards, actions.
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(
                modifier = pressModifier.padding(start = 4.dp, bottom = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The coloured initial dot shows only in group mode with a named speaker, because
                // in one-to-one chat the speaker is implied.
                if (groupMode && m.by.isNotBlank()) {
                    SpeakerDot(m.by)
                    Spacer(Modifier.width(5.dp))
                }
                Text(timeLabel, color = InkFaint, fontSize = 10.5.sp)
            }
            // StepList returns without drawing when there are no steps. Passing live lets it
            // expand while the message is still being produced.
            StepList(m.steps, live, m.elapsedMs)
            // isEmpty rather than isBlank is checked here, so whitespace-only text is drawn as a
            // body and not as the placeholder.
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
                            color = PaperSink,
                        )
                        .padding(horizontal = 13.dp, vertical = 11.dp),
                )
            } else {
                // With an empty mentionNames list the body renders as plain text, and no mention
                // scan runs.
                SelectionContainer { messageBodyMentions(mentionNames, m) }
            }
            // 被提到的角色：每个一个 chip，点一下叫他接着说。
            if (callable.isNotEmpty() && onCallMention != null) {
                // Chips show only when there is at least one callable name and a handler exists;
                // otherwise no row or spacer is added.
                Spacer(Modifier.height(7.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (name in callable) {
                        // The remember keys mean a new lambda is made only when the handler or the
                        // name changes, so clickable sees the same instance across recompositions.
                        val mentionAction = remember(onCallMention, name) { { onCallMention(name) } }
                        Row(
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(AccentSoft.copy(alpha = 0.6f))
                                .clickable(onClick = mentionAction)
                                .padding(horizontal = 9.dp, vertical = 5.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Each chip pairs a small user icon with a label built from the name.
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
            // Each card is followed by its own 7dp spacer, so the last card also leaves space
            // above the action row.
            if (cards.isNotEmpty()) {
                Spacer(Modifier.height(9.dp))
                // Callbacks are bound to the card's position ci. The caller's index for a card is
                // therefore its position in this list.
                cards.forEachIndexed { ci, card ->
                    // 只有未完成的卡片、且给了 onCardSkip 时才能跳过。
                    val askAction = remember(onCardAsk, ci) { { text: String -> onCardAsk(ci, text) } }
                    // This lambda is keyed on the card object itself, so a changed card value
                    // produces a new lambda.
                    val actionAction = remember(onCardAction, card) { { onCardAction(card) } }
                    // Passing null removes the skip option in AgentCardView. That happens for
                    // completed cards and whenever the caller gave no onCardSkip.
                    val skipAction = if (onCardSkip != null && !card.done) {
                        remember(onCardSkip, ci) { { onCardSkip(ci) } }
                    } else null
                    // AgentCardView decides by card kind which of the three callbacks it can fire.
                    AgentCardView(card, askAction, actionAction, skipAction)
                    Spacer(Modifier.height(7.dp))
                }
            }
            // 消息下方的操作按钮。
            if (actions.isNotEmpty()) {
                // Actions are laid out in one row that does not wrap, so many labels will run past
                // the edge instead of starting a new line.
                Row(
                    modifier = Modifier.padding(start = 2.dp, top = 7.dp),
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each action's run lambda is used directly as the click handler; the label
                    // text is its only visible part.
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

// Message bubble content and the small callback helpers the bubbles use.
@Composable
private fun messageBodyText(message: Message) {
    // User bubbles use the dark Night background with OnNight text and do no mention styling.
    Text(message.text,
        modifier = Modifier.fillMaxWidth(0.88f)
            .clip(RoundedCornerShape(15.dp))
            .background(Night)
            .padding(horizontal = 15.dp, vertical = 13.dp),
        color = OnNight, fontSize = 13.5.sp, lineHeight = 23.sp)
}

/**
 * Bridges the bubble to MentionText, passing the bubble's mention names and the raw message text.
 */
@Composable
private fun messageBodyMentions(ids: List<String>, message: Message) = MentionText(ids, message.text)

/** 消息的时刻「HH:mm」；没有时刻（at 不大于 0）时给空串。 */
internal fun clockLabel(at: Long): String =
    if (at <= 0L) "" else SimpleDateFormat("HH:mm", Locale.CHINA).format(Date(at))

/**
 * Light-background body used for non-user messages, with bodyTextStyle sized to 13.5sp on 24sp
 * lines.
 */
@Composable
private fun MentionText(ids: List<String>, fullText: String) {
    // An empty name list skips withMentionStyle and wraps the text as a plain AnnotatedString.
    val parts = if (ids.isEmpty()) AnnotatedString(fullText) else withMentionStyle(fullText, ids)
    // Width is capped at 88% of the row, which leaves a gap on the right so the bubble reads as
    // left-aligned.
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
 * Calls f with s only when a handler was supplied; with null it does nothing.
 */
private fun notify(f: ((String) -> Unit)?, s: String) { f?.invoke(s) }
/**
 * These helpers invoke the given function with the given arguments and add nothing else.
 */
private fun notifyAnswer(f: (Int, String) -> Unit, i: Int, ans: String) { f(i, ans) }
private fun notifyCard(f: (AgentCard) -> Unit, a: AgentCard) { f(a) }
private fun notifyIndex(f: (Int) -> Unit, i: Int) { f(i) }

/**
 * The list is keyed on live, so the expanded flag resets whenever live flips. It opens when a run
 * starts and closes when the run ends, and a user toggle lasts only until the next flip.
 */
@Composable
fun StepList(steps: List<AiStep>, live: Boolean, elapsedMs: Long = 0L) {
    // With no steps the function draws nothing, so callers need not check the list first.
    if (steps.isEmpty()) return
    // 运行中展开，结束后默认折叠，点头部可随时切换
    val expanded = remember(live) { mutableStateOf(live) }
    // 左侧让出 2dp，底部留 7dp 间距
    Column(Modifier.fillMaxWidth(0.86f).padding(start = 2.dp, top = 0.dp, end = 0.dp, bottom = 7.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        // The whole header row is the toggle; tapping it flips the remembered flag.
        Row(Modifier.clip(RoundedCornerShape(7.dp))
                .clickable { expanded.value = !expanded.value }
                .padding(horizontal = 2.dp, vertical = 3.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // The chevron turns 90 degrees to point down when expanded and stays at 0 degrees when
            // collapsed.
            LeziIcon("chev", 9.dp, InkFaint, 1.8f, rotate = if (expanded.value) 90f else 0f)
            Spacer(Modifier.width(4.dp))
            // 显示步数；结束后再附上用时
            val headLabel = buildString {
                // Example: three steps while live read "正在思考 · 3 步". Once finished with a
                // non-blank duration, the header becomes "思考 · 3 步 · " plus that duration.
                append(if (live) "正在思考" else "思考")
                append(" · ${steps.size} 步")
                if (!live) durationLabel(elapsedMs).takeIf { it.isNotBlank() }
                    ?.let { append(" · $it"); }
            }
            Text(headLabel,
                color = if (live) Accent else InkFaint, fontSize = 11.sp)
        }
        // Steps are composed only while expanded, so a collapsed list costs just the header.
        if (expanded.value) {
            Spacer(Modifier.height(4.dp))
            Column(verticalArrangement = Arrangement.spacedBy(5.dp),
                horizontalAlignment = Alignment.Start) {
                steps.forEach { s ->
                    val running = live && !s.done
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The icon slot has a fixed 11dp size so labels line up across steps. A
                        // thinking step shows ⋯, a done step shows a check, and any other step
                        // shows a dot.
                        Box(Modifier.size(11.dp), contentAlignment = Alignment.Center) {
                            // The think flag is checked first, so a finished thinking step still
                            // shows ⋯ rather than the check.
                            if (s.think) Text("⋯", color = InkFaint, fontSize = 9.sp)
                            else if (s.done) LeziIcon("check", 8.dp, Accent)
                            else Box(Modifier.size(if (running) 5.dp else 4.dp).clip(CircleShape)
                                .background(if (running) Accent else InkFaint))
                        }
                        Spacer(Modifier.width(6.dp))
                        // Only a running step (live and not done) gets the 正在 prefix and the
                        // accent colour. A note is added after the label only when it is not
                        // blank.
                        Text(buildString {
                                if (running) append("正在")
                                append(s.label)
                                if (s.note.isNotBlank()) append(" · ${s.note}")
                            },
                            color = if (running) Accent else InkFaint, fontSize = 10.5.sp, lineHeight = 15.sp)
                    }
                }
            }
        }
    }
}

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
    // Any kind other than the exact string "ask" is treated as an action card.
    val isAsk = card.kind == "ask"
    Column(modifier = Modifier.fillMaxWidth(0.92f)
        .controlSurface(RoundedCornerShape(12.dp), PaperCard)
        .border(1.dp, if (isAsk) Accent.copy(alpha = 0.28f) else Line, RoundedCornerShape(12.dp))
        .padding(horizontal = 13.dp, vertical = 11.dp)) {
        // The header label has three cases: an answered ask card, a pending ask card, and any
        // action card regardless of done.
        Row(verticalAlignment = Alignment.CenterVertically) {
            LeziIcon(if (isAsk) "chat" else "spark", 13.dp, if (isAsk) Accent else InkSoft, 1.7f)
            Spacer(Modifier.width(6.dp))
            Text(if (card.done && isAsk) "已经问过你了" else if (isAsk) "它想确认一下" else "它可以帮你做",
                color = if (isAsk) Accent else InkFaint, fontSize = 10.sp, letterSpacing = 0.04.sp)
        }
        Spacer(Modifier.height(7.dp))
        Text(card.title, color = Ink, fontSize = 13.sp, fontWeight = FontWeight.Medium, lineHeight = 20.sp)
        // The body is skipped when blank or identical to the title, so the same text is never
        // printed twice.
        if (card.body.isNotBlank() && card.body != card.title) {
            Spacer(Modifier.height(5.dp))
            Text(card.body, color = InkSoft, fontSize = 11.5.sp, lineHeight = 18.sp, maxLines = 4, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.height(10.dp))
        if (isAsk) {
            // For a finished ask card a blank answer is shown as "you decide" wording, on the
            // assumption that the question was skipped.
            if (card.done) {
                Text(if (card.answer.isBlank()) "你说：你自己定" else "你选了：${card.answer}", color = InkSoft, fontSize = 11.5.sp, lineHeight = 18.sp)
            } else if (card.options.isEmpty()) {
                Text("在下面直接回它就行", color = InkFaint, fontSize = 11.sp)
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    card.options.forEach { opt ->
                        Text(opt, color = Ink, fontSize = 12.sp, lineHeight = 18.sp,
                            modifier = Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .background(PaperSink)
                                .clickable { onAsk(opt) }
                                .padding(horizontal = 11.dp, vertical = 9.dp))
                    }
                    // The skip row is appended after the options only when onSkip is non-null;
                    // MessageBubble passes null for completed cards.
                    if (onSkip != null) Text("你自己定，先做起来", color = InkFaint, fontSize = 11.5.sp,
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable { onSkip() }
                            .padding(horizontal = 11.dp, vertical = 8.dp))
                }
            }
        } else {
            // The action button keeps its look when done but drops clickable, so onAction cannot
            // fire twice for the same completed card.
            Text(if (card.done) "已执行" else "执行", color = if (card.done) InkFaint else Paper,
                fontSize = 12.sp, fontWeight = FontWeight.Medium,
                modifier = Modifier.clip(RoundedCornerShape(8.dp))
                    .background(if (card.done) Line else Ink)
                    .then(if (card.done) Modifier else Modifier.clickable { onAction() })
                    .padding(horizontal = 15.dp, vertical = 8.dp))
        }
    }
}

/**
 * Six fixed colours; speakerColor maps every name onto one of them.
 */
private val SpeakerPalette = listOf(
    Color(0xFF2F5BFF), Color(0xFF0E9F6E), Color(0xFFB45309),
    Color(0xFF7C3AED), Color(0xFFBE123C), Color(0xFF0E7490),
)

// Picks a palette colour from the name's hash; the double modulo keeps negative hash codes in range.
fun speakerColor(name: String): Color {
    // Example: a hash of -7 gives -7 % 6 = -1, then (-1 + 6) % 6 = 5, the last palette entry. The
    // same name always maps to the same colour within a run.
    val idx = ((name.hashCode() % SpeakerPalette.size) + SpeakerPalette.size) % SpeakerPalette.size
    return SpeakerPalette[idx]
}

/**
 * Shows the first character of the name on a coloured circle. A blank name gives an empty label on
 * the colour for that name's hash.
 */
@Composable
fun SpeakerDot(name: String, size: Dp = 16.dp) {
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(speakerColor(name)),
        contentAlignment = Alignment.Center,
    ) {
        // The font size follows the dot size; the default 16dp dot gives 8.8sp.
        Text(
            name.take(1),
            color = Color.White,
            fontSize = (0.55f * size.value).sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** Names mentioned as @Name in `text`, longest first. */
fun mentionNamesIn(text: String, names: List<String>): List<String> {
    // Each name is scanned with indexOf for every "@name" occurrence. A position already claimed
    // by a longer name, or by an earlier duplicate, does not count, so duplicate names appear at
    // most once.
    if (text.isEmpty() || names.isEmpty()) return emptyList()
    // Sorting before filtering keeps the result longest first. Longer names claim their @ positions
    // first, so "@Anna" yields only "Anna", not "Ann".
    val claimed = mutableSetOf<Int>()
    return names.sortedByDescending { it.length }.filter { name ->
        var found = false
        // The search restarts at start + 1, so every occurrence is found. Any single new claim is
        // enough for the name to count.
        var start = text.indexOf("@$name")
        while (start >= 0) {
            if (claimed.add(start)) found = true
            start = text.indexOf("@$name", start + 1)
        }
        found
    }
}

/** Style @Name mentions in `text` with the accent theme color. */
@Composable
fun withMentionStyle(text: String, names: List<String>) = buildAnnotatedString {
    // The full text is appended first and styles are laid over ranges of it, so the displayed
    // characters never change.
    append(text)
    if (names.isEmpty()) return@buildAnnotatedString
    // Unlike mentionNamesIn there is no claiming here. A shorter name that prefixes a longer one
    // is styled over the same range, with an identical SpanStyle.
    for (name in names.sortedByDescending { it.length }) {
        val token = "@$name"
        var start = text.indexOf(token)
        while (start >= 0) {
            addStyle(
                SpanStyle(color = Accent, fontWeight = FontWeight.Medium),
                start,
                start + token.length,
            )
            // The search resumes after the whole token, so adjacent repeats like "@A@A" are both
            // styled.
            start = text.indexOf(token, start + token.length)
        }
    }
}
