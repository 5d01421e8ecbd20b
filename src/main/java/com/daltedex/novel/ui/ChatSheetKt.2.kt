package com.daltedex.novel.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.data.Agent
import com.daltedex.novel.data.Book
import com.daltedex.novel.data.Chapter
import com.daltedex.novel.data.Notice
import com.daltedex.novel.data.QuickChips
import com.daltedex.novel.data.Session
import com.daltedex.novel.ui.theme.accent
import com.daltedex.novel.ui.theme.accentEdge
import com.daltedex.novel.ui.theme.accentSoft
import com.daltedex.novel.ui.theme.controlSurface
import com.daltedex.novel.ui.theme.ink
import com.daltedex.novel.ui.theme.inkFaint
import com.daltedex.novel.ui.theme.inkSoft
import com.daltedex.novel.ui.theme.line
import com.daltedex.novel.ui.theme.lineFaint
import com.daltedex.novel.ui.theme.onAccent
import com.daltedex.novel.ui.theme.paperSink

/**
 * Body of the chat sheet: header, context strip, message list, quick chips,
 * composer and the attachment / prompt-rewrite toolbar below it.
 */
@Composable
fun ChatSheetContent(
    onDismiss: () -> Unit,
    notice: Notice?,
    onNoticeDismiss: (Notice) -> Unit,
    listState: LazyListState,
    messages: List<*>,
    busy: Boolean,
    onRegenerate: (Int, String) -> Unit,
    clipboard: ClipboardManager,
    context: Context,
    onToast: (String) -> Unit,
    onDeleteMessage: (Int) -> Unit,
    attached: MutableState<Boolean>,
    onEditMessage: (Int, String) -> Unit,
    onFeedback: (Int, String, Boolean) -> Unit,
    onSend: (String, Boolean) -> Unit,
    onRetry: (Int, String) -> Unit,
    configured: Boolean,
    onTitleClick: () -> Unit,
    session: Session?,
    menuOpen: MutableState<Boolean>,
    agents: List<Agent>,
    agentIndex: Int,
    onSelectAgent: (Int) -> Unit,
    expanded: MutableState<Boolean>,
    chapter: Chapter?,
    book: Book,
    contextWords: Int,
    contextChapters: List<*>,
    currentChapterTitle: String?,
    showChapter: MutableState<Boolean>,
    messageMenu: MutableState<Int?>,
    input: MutableState<String>,
    rewriting: MutableState<Boolean>,
    suggestions: MutableState<List<String>>,
    pendingEdit: MutableState<String?>,
    rewriteResult: MutableState<String?>,
    editIndex: MutableState<Int?>,
    onOpenConfig: () -> Unit,
    launcher: ManagedActivityResultLauncher<*, *>,
    onEditAndResend: (Int, String, Boolean) -> Unit,
    attachments: List<*>,
    agentKey: String,
    attachmentWords: Int,
    onRewritePrompt: (String, String, (String?) -> Unit) -> Unit,
    onClearAttachments: () -> Unit,
    attachPickerOpen: MutableState<Boolean>,
) {
    // Navigation-bar and IME insets are applied to the whole column, so the composer stays above
    // the keyboard and the system bar.
    Column(modifier = Modifier.fillMaxSize().navigationBarsPadding().imePadding()) {
        // ─ drag handle
        Box(
            Modifier
                .fillMaxWidth()
                .pointerInput(Unit) {
                    // Fires on every drag event whose downward step exceeds 12 px, so one long
                    // swipe can call onDismiss several times. Upward drags have a negative dy and
                    // never dismiss.
                    detectVerticalDragGestures(onVerticalDrag = { _, dy -> if (dy > 12f) onDismiss() })
                }
                .padding(top = 9.dp, bottom = 4.dp),
            contentAlignment = Alignment.Center,
        ) {
            Box(Modifier.size(38.dp, 4.dp).clip(RoundedCornerShape(99.dp)).background(line))
        }

        // ─ head
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // session pill
            Text(
                "会话",
                color = inkSoft, fontSize = 12.5.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(9.dp))
                    .border(1.dp, line, RoundedCornerShape(9.dp))
                    .clickable(onClick = onTitleClick)
                    .padding(horizontal = 9.dp, vertical = 5.dp),
            )
            Spacer(Modifier.width(6.dp))
            // Agent picker
            Box {
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(9.dp))
                        .clickable { menuOpen.value = true }
                        .padding(horizontal = 7.dp, vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier.size(18.dp).clip(RoundedCornerShape(6.dp)).background(accent.copy(alpha = 0.12f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        LeziIcon("spark", 9.dp, accent)
                    }
                    Spacer(Modifier.width(6.dp))
                    // Falls back to the first agent when agentIndex is out of range, and to an
                    // empty label when there are no agents.
                    Text(agents.getOrNull(agentIndex)?.name ?: agents.firstOrNull()?.name ?: "", color = inkSoft, fontSize = 12.sp)
                    Spacer(Modifier.width(3.dp))
                    LeziIcon("chev", 9.dp, inkFaint, rotate = 90f)
                }
                DropdownMenu(
                    expanded = menuOpen.value,
                    onDismissRequest = { menuOpen.value = false },
                ) {
                    agents.forEachIndexed { index, agent ->
                        DropdownMenuItem(
                            onClick = { menuOpen.value = false; onSelectAgent(index) },
                            colors = MenuDefaults.itemColors(
                                textColor = ink,
                            ),
                            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 9.dp),
                            text = { Text(agent.name, fontSize = 12.5.sp) },
                        )
                    }
                }
            }
            // Session name
            Text(
                session?.title ?: "新会话",
                color = ink, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
            )
            // The icon reflects the current expanded state, and tapping toggles it.
            HeadIcon(if (expanded.value) "⤡" else "⛶") { expanded.value = !expanded.value }
            Spacer(Modifier.width(2.dp))
            HeadIcon("⌄", onDismiss)
        }
        // divider
        Box(Modifier.fillMaxWidth().height(1.dp).background(lineFaint))

        // ─ notice
        if (notice != null) {
            // Passes the same notice instance back, so the caller knows which one was dismissed.
            NoticeCard(notice) { onNoticeDismiss(notice) }
        }

        // ─ context strip
        Column(
            modifier = Modifier
                .padding(start = 18.dp, top = 10.dp, end = 18.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(9.dp))
                .background(accentSoft)
                .padding(horizontal = 11.dp, vertical = 7.dp),
        ) {
            Text(
                if (chapter != null) {
                    // With a chapter present, the strip always reports one segment. Its word total
                    // adds the chapter's own words to contextWords.
                    val title = chapter.display(book.chapterOrder(chapter.id))
                    "✦ 上下文 1 段 · 约 ${fmtWan(contextWords + chapter.words)}（参考「$title」）"
                } else {
                    "✦ 上下文 ${contextChapters.size} 段 · 约 ${fmtWan(contextWords)}" +
                        if (contextChapters.isEmpty()) "（点下面的「附件」挑几段）" else ""
                },
                color = accent, fontSize = 11.sp,
            )
            // Current chapter — label, include toggle and view button
            if (currentChapterTitle != null) {
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "当前章节 · $currentChapterTitle",
                        color = accent, fontSize = 10.5.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    // Read once per composition. Flipping attached recomposes the chip with the
                    // new label and colours.
                    val on = attached.value
                    Text(
                        if (on) "已带入" else "未带入",
                        color = if (on) onAccent else accent,
                        fontSize = 10.sp,
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(if (on) accent else Color.Transparent)
                            .border(1.dp, if (on) accent else accentEdge, RoundedCornerShape(6.dp))
                            .clickable { attached.value = !attached.value }
                            .padding(horizontal = 7.dp, vertical = 2.dp),
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "查看",
                        color = accent, fontSize = 10.sp,
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .border(1.dp, accentEdge, RoundedCornerShape(6.dp))
                            .clickable { showChapter.value = true }
                            .padding(horizontal = 7.dp, vertical = 2.dp),
                    )
                }
            }
        }

        // ─ messages
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(start = 18.dp, top = 14.dp, end = 18.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            messageList(
                messages = messages,
                busy = busy,
                onEdit = onEditMessage,
                onToast = onToast,
                onFeedback = onFeedback,
                onSend = onSend,
                attached = attached,
                onRetry = onRetry,
                onRegenerate = onRegenerate,
                clipboard = clipboard,
                context = context,
                onDelete = onDeleteMessage,
                messageMenu = messageMenu,
            )
        }

        // ─ quick chips
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(start = 18.dp, end = 18.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Tapping a chip replaces the whole input with the chip label. It does not send.
            QuickChips.forEach { chip ->
                Text(
                    chip.label,
                    color = inkSoft, fontSize = 11.5.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(99.dp))
                        .border(1.dp, line, RoundedCornerShape(99.dp))
                        .clickable { input.value = chip.label }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }
        }

        // ─ prompt-rewrite suggestion panel
        AnimatedVisibility(
            visible = rewriting.value || suggestions.value.isNotEmpty() || pendingEdit.value != null,
        ) {
            // Shown while a rewrite is running, while suggestions exist, or while an edit is
            // pending. It shares the same state holders as the input so it can write into it.
            suggestionPanel(rewriting, suggestions, rewriteResult, pendingEdit, input)
        }
        // edit-mode banner — shown while rewriting a past user msg + warn how many
        // later messages will be deleted on send
        if (editIndex.value != null) {
            // Counts the messages after the one being edited, which are dropped on resend. For
            // example, with 10 messages and editIndex 3, dropped is 10 - 4 = 6. If it is zero or
            // negative, the banner omits the count.
            val dropped = messages.size - (editIndex.value!! + 1)
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 18.dp, end = 18.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    if (dropped > 0) "改完重发 · 后面 $dropped 条会被删掉" else "改完重发",
                    color = accent,
                    fontSize = 11.sp,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    "取消",
                    color = inkSoft,
                    fontSize = 11.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .clickable {
                            // Cancelling also empties the input. Otherwise the edited text would
                            // stay and go out as a new message on the next send.
                            editIndex.value = null
                            input.value = ""
                        }
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                )
            }
        }

        // ─ no-key warning strip
        if (!configured) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp)
                    .padding(bottom = 8.dp)
                    .controlSurface(RoundedCornerShape(9.dp), sinkBg = paperSink, sunken = true)
                    .padding(horizontal = 12.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("AI 还没接入 —— 先去填一个中转站", color = inkSoft, fontSize = 11.5.sp)
                Spacer(Modifier.weight(1f))
                Text(
                    "去配置",
                    color = accent, fontSize = 11.5.sp, fontWeight = FontWeight.Medium,
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .clickable { onOpenConfig() }
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                )
            }
        }

        // ─ input row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 18.dp, end = 18.dp)
                .clip(RoundedCornerShape(13.dp))
                .border(1.dp, line, RoundedCornerShape(13.dp))
                .padding(horizontal = 13.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.weight(1f)) {
                // The placeholder is drawn under the text field in the same Box and shows only
                // while the input is empty. Its wording switches when editing an earlier message.
                if (input.value.isEmpty()) {
                    Text(
                        (if (editIndex.value != null) "改成…" else "继续说…"),
                        color = inkFaint, fontSize = 13.sp,
                    )
                }
                BasicTextField(
                    value = input.value,
                    onValueChange = { input.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = ink, fontSize = 13.sp),
                    maxLines = 4,
                    cursorBrush = SolidColor(accent),
                )
            }
            Spacer(Modifier.width(8.dp))
            // Despite the "mic" icon, this button opens the file picker through launcher. It is
            // disabled while busy, and picker errors surface as toasts.
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .clickable(enabled = !busy) { pickFile(context, launcher) { onToast(it) } },
                contentAlignment = Alignment.Center,
            ) {
                LeziIcon("mic", 15.dp, tint = if (busy) inkFaint else inkSoft)
            }
            Spacer(Modifier.width(8.dp))
            // Sending is allowed only with non-blank input and no request in flight. The button's
            // colour and its enabled state both follow this flag.
            val canSend = input.value.isNotBlank() && !busy
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .background(if (canSend) accent else inkFaint)
                    .clickable(enabled = canSend) {
                        // With no key configured, tapping send only opens the config screen and
                        // returns early. The typed text and any pending edit index are kept, so
                        // nothing is lost.
                        if (!configured) {
                            onOpenConfig()
                            return@clickable
                        }
                        // canSend already requires non-blank input, so the trimmed text is never
                        // empty.
                        val text = input.value.trim()
                        val idx = editIndex.value
                        // An edit resends from editIndex and leaves edit mode. Otherwise the text
                        // is sent as a new message. Both paths pass the current attach toggle so
                        // the chapter goes along only when it is marked as included.
                        if (idx != null) {
                            onEditAndResend(idx, text, attached.value)
                            editIndex.value = null
                        } else {
                            onSend(text, attached.value)
                        }
                        // The input is cleared only after a send has actually been dispatched. The
                        // not-configured branch returns before this line.
                        input.value = ""
                    },
                contentAlignment = Alignment.Center,
            ) {
                // Shows an ellipsis while a request is in flight. The disabled background comes
                // from canSend above.
                Text(if (busy) "…" else "↑", color = onAccent, fontSize = 15.sp)
            }
        }

        // ─ attachments / prompt rewrite toolbar
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 18.dp, top = 9.dp, end = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(99.dp))
                    .background(if (attachments.isEmpty()) Color.Transparent else accentSoft)
                    .border(1.dp, if (attachments.isEmpty()) line else accentSoft, RoundedCornerShape(99.dp))
                    .clickable { attachPickerOpen.value = true }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    if (attachments.isEmpty()) "＋ 附件" else "＋ 附件 ${attachments.size} 段",
                    color = if (attachments.isEmpty()) inkSoft else accent,
                    fontSize = 11.5.sp,
                )
                // The word estimate is shown only when something is attached, alongside the count
                // in the label.
                if (attachments.isNotEmpty()) {
                    Spacer(Modifier.width(6.dp))
                    Text("约 ${fmtWan(attachmentWords)}", color = accent, fontSize = 10.5.sp)
                }
            }
            Spacer(Modifier.width(7.dp))
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(99.dp))
                    .border(1.dp, line, RoundedCornerShape(99.dp))
                    .clickable(enabled = !rewriting.value) {
                        // Clears the previous suggestions, pending edit and result before a new
                        // request, so the panel never shows a stale answer. The clickable is
                        // disabled while rewriting, so only one request runs at a time.
                        rewriting.value = true
                        suggestions.value = emptyList()
                        pendingEdit.value = null
                        rewriteResult.value = null
                        // Builds a short context note for the rewrite request, joined with " · ".
                        // It holds the agent key, then "count/words" only when attachments exist,
                        // then the chapter title only while it is attached. For example, 2
                        // attachments totalling 3000 words with a detached chapter give "agentKey
                        // · 2/3000". listOfNotNull drops only the null entries.
                        val note = listOfNotNull(
                            agentKey,
                            attachments.takeIf { it.isNotEmpty() }?.let { "${it.size}/$attachmentWords" },
                            currentChapterTitle.takeIf { attached.value },
                        ).joinToString(" · ")
                        // The callback may deliver null. Panel visibility depends on rewriting,
                        // suggestions and pendingEdit, not on rewriteResult, so turning rewriting
                        // off here is what lets the panel hide when nothing came back.
                        onRewritePrompt(input.value, note) { result ->
                            rewriting.value = false
                            rewriteResult.value = result
                        }
                    }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    if (rewriting.value) "改写中…" else "✦ 优化提示词",
                    color = if (rewriting.value) inkFaint else inkSoft,
                    fontSize = 11.5.sp,
                )
            }
            Spacer(Modifier.weight(1f))
            // The clear action appears only when there is something to clear.
            if (attachments.isNotEmpty()) {
                Text(
                    "清空",
                    color = inkFaint, fontSize = 11.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(99.dp))
                        .clickable { onClearAttachments() }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                )
            }
        }
        // Bottom gap under the toolbar, inside the inset padding applied to the column.
        Spacer(Modifier.height(16.dp))
    }
}
