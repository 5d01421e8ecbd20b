package com.daltedex.novel.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import com.daltedex.novel.data.AgentCard
import com.daltedex.novel.data.Chapter
import com.daltedex.novel.data.ContextSegment
import com.daltedex.novel.data.Notice
import com.daltedex.novel.data.QuickChips
import com.daltedex.novel.data.Session
import com.daltedex.novel.data.TextKey
import com.daltedex.novel.ui.theme.Accent
import com.daltedex.novel.ui.theme.AccentEdge
import com.daltedex.novel.ui.theme.AccentSoft
import com.daltedex.novel.ui.theme.controlSurface
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.InkFaint
import com.daltedex.novel.ui.theme.InkSoft
import com.daltedex.novel.ui.theme.Line
import com.daltedex.novel.ui.theme.LineFaint
import com.daltedex.novel.ui.theme.OnAccent
import com.daltedex.novel.ui.theme.PaperSink
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.remember
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import com.daltedex.novel.data.Message
import android.net.Uri
import android.os.Build
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.ui.platform.LocalContext

/**
 * Body of the chat sheet: header, context strip, message list, quick chips,
 * composer and the attachment / prompt-rewrite toolbar below it.
 */
@Composable
fun ChatSheetBody(
    onDismiss: () -> Unit,
    notice: Notice?,
    onNoticeDismiss: (String) -> Unit,
    listState: LazyListState,
    messages: List<Message>,
    busy: Boolean,
    onWriteBody: (Int, String) -> Unit,
    clipboard: ClipboardManager,
    context: Context,
    onToast: (String) -> Unit,
    onRegenerate: (Boolean) -> Unit,
    attached: MutableState<Boolean>,
    onApplyCard: (Int, AgentCard) -> String?,
    onAnswerAsk: (Int, Int, String) -> Boolean,
    onSend: (String, Boolean) -> Boolean,
    onAnswerSkip: (Int, Int) -> Unit,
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
    contextChapters: List<ContextSegment>,
    currentChapterTitle: String?,
    showChapter: MutableState<Boolean>,
    messageMenu: MutableState<Int?>,
    input: MutableState<String>,
    rewriting: MutableState<Boolean>,
    suggestions: MutableState<List<String>>,
    rewriteError: MutableState<String?>,
    rewriteSeq: MutableState<Int>,
    editIndex: MutableState<Int?>,
    onOpenConfig: () -> Unit,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    onEditAndResend: (Int, String, Boolean) -> Boolean,
    attachments: List<TextKey>,
    agentKey: String,
    attachmentWords: Int,
    onRewritePrompt: (String, String, (List<String>?, String?) -> Unit) -> Unit,
    onClearAttachments: (List<String>) -> Unit,
    attachPickerOpen: MutableState<Boolean>,
) {
    // Navigation-bar and IME insets are applied to the whole column, so the composer stays above
    // the keyboard and the system bar.
    Column(modifier = Modifier.fillMaxSize().navigationBarsPadding().imePadding()) {
        // ─ drag handle
        Box(
            Modifier
                .fillMaxWidth()
                // Dismisses once, when a downward drag past its threshold is released. Upward
                // drags never dismiss.
                .pointerInput(Unit, ChatSheetDragHandler(onDismiss))
                .padding(top = 9.dp, bottom = 4.dp),
            contentAlignment = Alignment.Center,
        ) {
            Box(Modifier.size(38.dp, 4.dp).clip(RoundedCornerShape(99.dp)).background(Line))
        }

        // ─ head
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // session pill
            Text(
                "会话",
                color = InkSoft, fontSize = 12.5.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(9.dp))
                    .border(1.dp, Line, RoundedCornerShape(9.dp))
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
                        Modifier.size(18.dp).clip(RoundedCornerShape(6.dp)).background(Accent.copy(alpha = 0.12f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        LeziIcon("spark", 9.dp, Accent)
                    }
                    Spacer(Modifier.width(6.dp))
                    // Falls back to the first agent when agentIndex is out of range, and to an
                    // empty label when there are no agents.
                    Text(agents.getOrNull(agentIndex)?.name ?: agents.firstOrNull()?.name ?: "", color = InkSoft, fontSize = 12.sp)
                    Spacer(Modifier.width(3.dp))
                    LeziIcon("chev", 9.dp, InkFaint, rotate = 90f)
                }
                DropdownMenu(
                    expanded = menuOpen.value,
                    onDismissRequest = { menuOpen.value = false },
                ) {
                    agents.forEachIndexed { index, agent ->
                        DropdownMenuItem(
                            onClick = { menuOpen.value = false; onSelectAgent(index) },
                            colors = MenuDefaults.itemColors(
                                textColor = Ink,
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
                color = Ink, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
            )
            // The icon reflects the current expanded state, and tapping toggles it.
            HeadIcon(if (expanded.value) "⤡" else "⛶") { expanded.value = !expanded.value }
            Spacer(Modifier.width(2.dp))
            HeadIcon("⌄", onDismiss)
        }
        // divider
        Box(Modifier.fillMaxWidth().height(1.dp).background(LineFaint))

        // ─ notice
        if (notice != null) {
            // Passes the notice id back, so the caller knows which one was dismissed.
            NoticeCard(notice) { onNoticeDismiss(notice.id) }
        }

        // ─ context strip
        Column(
            modifier = Modifier
                .padding(start = 18.dp, top = 10.dp, end = 18.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(9.dp))
                .background(AccentSoft)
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
                color = Accent, fontSize = 11.sp,
            )
            // Current chapter — label, include toggle and view button
            if (currentChapterTitle != null) {
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "当前章节 · $currentChapterTitle",
                        color = Accent, fontSize = 10.5.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    // Read once per composition. Flipping attached recomposes the chip with the
                    // new label and colours.
                    val on = attached.value
                    Text(
                        if (on) "已带入" else "未带入",
                        color = if (on) OnAccent else Accent,
                        fontSize = 10.sp,
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(if (on) Accent else Color.Transparent)
                            .border(1.dp, if (on) Accent else AccentEdge, RoundedCornerShape(6.dp))
                            .clickable { attached.value = !attached.value }
                            .padding(horizontal = 7.dp, vertical = 2.dp),
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "查看",
                        color = Accent, fontSize = 10.sp,
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .border(1.dp, AccentEdge, RoundedCornerShape(6.dp))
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
            messageItems(
                messages,
                busy,
                onApplyCard,
                onToast,
                onAnswerAsk,
                onSend,
                attached,
                onAnswerSkip,
                onWriteBody,
                clipboard,
                context,
                onRegenerate,
                messageMenu,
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
            // Tapping a chip replaces the whole input with the chip's prompt. It does not send.
            QuickChips.forEach { chip ->
                Text(
                    chip.label,
                    color = InkSoft, fontSize = 11.5.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(99.dp))
                        .border(1.dp, Line, RoundedCornerShape(99.dp))
                        .clickable { quickChipClick(chip, input) }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }
        }

        // ─ prompt-rewrite suggestion panel
        AnimatedVisibility(
            visible = rewriting.value || suggestions.value.isNotEmpty() || rewriteError.value != null,
        ) {
            // Shown while a rewrite is running, while suggestions exist, or while an error is
            // shown. Picking a suggestion writes it into the input; closing drops the request.
            RewritePanel(
                suggestions.value, rewriting.value, rewriteError.value,
                { quickSend(it, input, suggestions, rewriteError) },
                { resetChatState(rewriteSeq, suggestions, rewriteError, rewriting) },
            )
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
                    color = Accent,
                    fontSize = 11.sp,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    "取消",
                    color = InkSoft,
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
                    .controlSurface(RoundedCornerShape(9.dp), color = PaperSink, inset = true)
                    .padding(horizontal = 12.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("AI 还没接入 —— 先去填一个中转站", color = InkSoft, fontSize = 11.5.sp)
                Spacer(Modifier.weight(1f))
                Text(
                    "去配置",
                    color = Accent, fontSize = 11.5.sp, fontWeight = FontWeight.Medium,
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
                .border(1.dp, Line, RoundedCornerShape(13.dp))
                .padding(horizontal = 13.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.weight(1f)) {
                // The placeholder is drawn under the text field in the same Box and shows only
                // while the input is empty. Its wording switches when editing an earlier message.
                if (input.value.isEmpty()) {
                    Text(
                        (if (editIndex.value != null) "改成…" else "继续说…"),
                        color = InkFaint, fontSize = 13.sp,
                    )
                }
                BasicTextField(
                    value = input.value,
                    onValueChange = { input.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = Ink, fontSize = 13.sp),
                    maxLines = 4,
                    cursorBrush = SolidColor(Accent),
                )
            }
            Spacer(Modifier.width(8.dp))
            // The "mic" button starts voice input through launcher. It is disabled while busy, and
            // voice errors surface as toasts.
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .clickable(enabled = !busy) { launchVoice(context, launcher) { onToast(it) } },
                contentAlignment = Alignment.Center,
            ) {
                LeziIcon("mic", 15.dp, tint = if (busy) InkFaint else InkSoft)
            }
            Spacer(Modifier.width(8.dp))
            // Sending is allowed only with non-blank input and no request in flight. The button's
            // colour and its enabled state both follow this flag.
            val canSend = input.value.isNotBlank() && !busy
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .background(if (canSend) Accent else InkFaint)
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
                            if (!onEditAndResend(idx, text, attached.value)) return@clickable
                            editIndex.value = null
                        } else {
                            if (!onSend(text, attached.value)) return@clickable
                        }
                        // The input is cleared only after a send has actually been accepted. The
                        // not-configured branch and a rejected send return before this line.
                        input.value = ""
                    },
                contentAlignment = Alignment.Center,
            ) {
                // Shows an ellipsis while a request is in flight. The disabled background comes
                // from canSend above.
                Text(if (busy) "…" else "↑", color = OnAccent, fontSize = 15.sp)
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
                    .background(if (attachments.isEmpty()) Color.Transparent else AccentSoft)
                    .border(1.dp, if (attachments.isEmpty()) Line else AccentSoft, RoundedCornerShape(99.dp))
                    .clickable { attachPickerOpen.value = true }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    if (attachments.isEmpty()) "＋ 附件" else "＋ 附件 ${attachments.size} 段",
                    color = if (attachments.isEmpty()) InkSoft else Accent,
                    fontSize = 11.5.sp,
                )
                // The word estimate is shown only when something is attached, alongside the count
                // in the label.
                if (attachments.isNotEmpty()) {
                    Spacer(Modifier.width(6.dp))
                    Text("约 ${fmtWan(attachmentWords)}", color = Accent, fontSize = 10.5.sp)
                }
            }
            Spacer(Modifier.width(7.dp))
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(99.dp))
                    .border(1.dp, Line, RoundedCornerShape(99.dp))
                    .clickable(enabled = !rewriting.value) {
                        // Clears the previous suggestions and error before a new request, so the
                        // panel never shows a stale answer. The clickable is disabled while
                        // rewriting, so only one request runs at a time.
                        askWithContext(
                            onRewritePrompt, rewriteSeq, rewriting, suggestions, rewriteError,
                            attachments, attachmentWords, agentKey, currentChapterTitle, attached, input,
                        )
                    }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    if (rewriting.value) "改写中…" else "✦ 优化提示词",
                    color = if (rewriting.value) InkFaint else InkSoft,
                    fontSize = 11.5.sp,
                )
            }
            Spacer(Modifier.weight(1f))
            // The clear action appears only when there is something to clear.
            if (attachments.isNotEmpty()) {
                Text(
                    "清空",
                    color = InkFaint, fontSize = 11.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(99.dp))
                        .clickable { clearContexts(onClearAttachments) }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                )
            }
        }
        // Bottom gap under the toolbar, inside the inset padding applied to the column.
        Spacer(Modifier.height(16.dp))
    }
}

// Click handlers and the answer callback of the chat sheet.
// Declared elsewhere in the ChatSheet code and used here:
//   private fun startVoice(ctx: Context, launcher: ActivityResultLauncher<Intent>, onNotify: (String) -> Unit)
internal fun resetChatState(
  requestId: MutableState<Int>,
  contexts: MutableState<List<String>>,
  reply: MutableState<String?>,
  loading: MutableState<Boolean>,
) {
  // Bumping the id makes any in-flight answer fail the snapshot check in askWithContext, so it
  // cannot overwrite the cleared state.
  requestId.value = requestId.value + 1
  contexts.value = emptyList()
  reply.value = null
  loading.value = false
}

internal fun quickSend(
  s: String,
  draft: MutableState<String>,
  contexts: MutableState<List<String>>,
  reply: MutableState<String?>,
) {
  draft.value = s
  contexts.value = emptyList()
  reply.value = null
}

internal fun cancelEdit(editIndex: MutableState<Int?>, draft: MutableState<String>) {
  editIndex.value = null
  draft.value = ""
}

internal fun runAction(action: () -> Unit) {
  action()
}

internal fun onDraftChange(draft: MutableState<String>, text: String) {
  // Newlines are stripped, so the draft always stays a single line, pasted text included.
  draft.value = text.replace("\n", "")
}

internal fun launchVoice(
  ctx: Context,
  launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
  onNotify: (String) -> Unit,
) {
  startVoice(ctx, launcher, onNotify)
}

internal fun onSend(
  enabled: Boolean,
  onIdle: () -> Unit,
  onEdit: (Int, String, Boolean) -> Boolean,
  onNew: (String, Boolean) -> Boolean,
  draft: MutableState<String>,
  editIndex: MutableState<Int?>,
  includeChapter: MutableState<Boolean>,
) {
  // When sending is disabled, the draft and edit state are left untouched.
  if (!enabled) {
    onIdle()
    return
  }
  val text = draft.value.trim()
  // A non-null editIndex sends the text to onEdit instead of onNew. The draft and edit mode are
  // cleared only when the callback returns true, so a rejected send keeps the text.
  editIndex.value?.let { index ->
    if (onEdit(index, text, includeChapter.value)) {
      editIndex.value = null
      draft.value = ""
    }
  } ?: run {
    if (onNew(text, includeChapter.value)) {
      draft.value = ""
    }
  }
}

internal fun askWithContext(
  ask: (String, String, (List<String>?, String?) -> Unit) -> Unit,
  requestId: MutableState<Int>,
  loading: MutableState<Boolean>,
  contexts: MutableState<List<String>>,
  reply: MutableState<String?>,
  paragraphs: List<TextKey>,
  wordCount: Int,
  agentName: String,
  chapterTitle: String?,
  includeChapter: MutableState<Boolean>,
  draft: MutableState<String>,
) {
  // Each request takes a fresh id. The callback below applies its answer only while requestId
  // still equals this snapshot, so a newer ask or resetChatState turns it into a no-op.
  val snapshot = requestId.value + 1
  requestId.value = snapshot
  loading.value = true
  contexts.value = emptyList()
  reply.value = null
  // The paragraph note is added only when paragraphs is non-empty, and the chapter note only when
  // includeChapter is on and a title exists.
  ask(
    draft.value,
    "你说这句话时的智能体是「$agentName」" +
      (if (paragraphs.isNotEmpty()) "；这次还带了 ${paragraphs.size} 段正文，约 ${fmtWan(wordCount)}" else "") +
      if (includeChapter.value && chapterTitle != null) "；当前章节「$chapterTitle」也带上了" else "",
  ) { list, answer ->
    // Ignore answers to requests that have since been replaced or cancelled
    if (snapshot == requestId.value) {
      loading.value = false
      // A null list is stored as empty, so contexts never holds null.
      contexts.value = list ?: emptyList()
      reply.value = answer
    }
  }
}

internal fun openPicker(pickerOpen: MutableState<Boolean>) {
  pickerOpen.value = true
}

internal fun closePanel(panelOpen: MutableState<Boolean>) {
  panelOpen.value = false
}

internal fun clearContexts(setContexts: (List<String>) -> Unit) {
  setContexts(emptyList())
}

@Composable
fun BoxScope.ContextDialogContent(
    parts: List<ContextSegment>, charCount: Int, previewText: String,
    previewVisible: MutableState<Boolean>,
) {
    Column(Modifier.padding(18.dp)) {
        Text("将发送的内容", fontSize = 16.sp, color = Ink, fontWeight = FontWeight.Medium
        )
        Spacer(Modifier.height(4.dp))
        Text(
            "${parts.size} 段 · 约 $charCount 字 · 每段都标了它是怎么进来的",
            fontSize = 11.sp, color = InkFaint)
        Spacer(Modifier.height(12.dp))

        val shape = RoundedCornerShape(10.dp)
        // The fixed 340 dp height keeps a long preview inside this box, where it scrolls. Clip
        // comes before background so the fill keeps the rounded corners. Padding comes after
        // verticalScroll, so it scrolls with the text.
        Box(
            Modifier.fillMaxWidth().height(340.dp).clip(shape)
                .border(1.dp, Line, shape).background(PaperSink)
                .verticalScroll(rememberScrollState()).padding(12.dp)
        ) {
            // With no parts, a hint on how to attach content replaces previewText, so previewText
            // is not shown then.
            Text(
                if (parts.isEmpty())
                    "现在什么都没带。\n点对话下面那个「附件」，挑几段；或者在编辑器里打开一章，它默认就会带进来。"
                else previewText,
                fontSize = 11.5.sp, color = InkSoft, lineHeight = 18.sp
            )
        }

        Spacer(Modifier.height(12.dp))
        Text(
            "关闭",
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                .clickable(onClick = remember { { previewVisible.value = false } })
                .padding(vertical = 10.dp),
            color = InkSoft, fontSize = 14.sp, textAlign = TextAlign.Center
        )
    }
}

fun copyMessageAndClose(manager: ClipboardManager, message: Message, menuIndex: MutableState<Int?>) {
    // Copies only the plain text, with no span styles.
    manager.setText(AnnotatedString(message.text))
    menuIndex.value = null
}

fun shareAndClose(context: Context, message: Message, function: (String) -> Unit, menuIndex: MutableState<Int?>) {
    shareText(context, message.text) { function(it) }
    menuIndex.value = null
}

fun closeAndInvoke(
    function: (Boolean) -> Unit,
    menuIndex: MutableState<Int?>,
    flag: MutableState<Boolean>
) {
    // The menu closes before the callback runs. The callback gets flag's value as it is at the
    // moment of the call.
    menuIndex.value = null
    function(flag.value)
}

/**
 * A null integer sets editingIndex to null. The draft is still filled with the message text.
 */
fun closeAndSelect(
    integer: Int?, message: Message, menuIndex: MutableState<Int?>, editingIndex: MutableState<Int?>,
    draft: MutableState<String>
) {
    menuIndex.value = null
    editingIndex.value = integer
    draft.value = message.text
}

fun closeMenu(menuIndex: MutableState<Int?>) {
    menuIndex.value = null
}

fun hideSheet(sheetVisible: MutableState<Boolean>) {
    sheetVisible.value = false
}

/**
 * The callback gets keys while the sheet is still visible. The sheet hides only after the callback
 * returns.
 */
fun hideSheetWithKeys(
    function: (List<Message>) -> Unit, sheetVisible: MutableState<Boolean>,
    keys: List<Message>
) {
    function(keys)
    sheetVisible.value = false
}

@Composable
private fun HeadIcon(glyph: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier.size(32.dp).clip(RoundedCornerShape(9.dp)).clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) { Text(glyph, fontSize = 15.sp, color = InkSoft) }
}

/**
 * 一张可关的通知卡片：标题、正文，以及可选的链接。
 */
@Composable
private fun NoticeCard(notice: Notice, onClose: () -> Unit) {
    val context = LocalContext.current
    Row(
        Modifier.fillMaxWidth().padding(start = 18.dp, end = 18.dp, top = 10.dp)
            .clip(RoundedCornerShape(11.dp)).background(AccentSoft)
            .padding(start = 12.dp, end = 6.dp, top = 9.dp, bottom = 9.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) lets the text take the remaining width, keeping the close button at its own
        // size on the right.
        Column(Modifier.weight(1f)) {
            if (notice.title.isNotBlank()) {
                Text(notice.title, color = Accent, fontSize = 12.5.sp,
                    fontWeight = FontWeight.Medium, lineHeight = 18.sp)
                // The gap appears only when both title and body are shown, so a lone title or body
                // gets no stray space.
                if (notice.body.isNotBlank()) Spacer(Modifier.height(3.dp))
            }
            if (notice.body.isNotBlank()) {
                Text(notice.body, color = Ink, fontSize = 11.5.sp, lineHeight = 18.sp)
            }
            if (notice.link.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(
                    (notice.linkLabel.ifBlank { "查看" }) + " ›", color = Accent, fontSize = 11.sp,
                    modifier = Modifier.clip(RoundedCornerShape(6.dp))
                        .clickable {
                            // A malformed link or a missing handler is swallowed here, and the
                            // user sees no message.
                            runCatching {
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(notice.link)))
                            }
                        }
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                )
            }
        }
        Text(
            "×", color = InkFaint, fontSize = 13.sp,
            modifier = Modifier.clip(RoundedCornerShape(6.dp))
                .clickable(onClick = onClose).padding(horizontal = 8.dp, vertical = 4.dp),
        )
    }
}

/**
 * 叫起系统的语音听写，优先使用离线引擎；识别结果由 launcher 的回调处理。
 */
private fun startVoice(
    ctx: Context,
    launcher: ActivityResultLauncher<Intent>,
    onNotify: (String) -> Unit,
) {
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
        putExtra(RecognizerIntent.EXTRA_PROMPT, "说一句要给 AI 的话")
        putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
    }
    // 没有语音引擎时先提示，免得点了没反应
    val hasVoiceEngine = runCatching {
        // An empty result means no activity handles this intent, so launching would fail. A throw
        // from the query also counts as having no engine.
        ctx.packageManager.queryIntentActivities(intent, 0).isNotEmpty()
    }.getOrDefault(false)
    if (!hasVoiceEngine) {
        onNotify("这台设备没有语音识别（模拟器通常没有）。装一个语音服务，或者直接打字。")
        return
    }
    // This is only a notice and does not return: recognition still launches, and the network is
    // used when no on-device engine exists.
    if (!onDeviceReady(ctx)) onNotify("这台设备没装离线语音包，这次识别要走网络。")
    // 启动失败时也提示一句
    runCatching { launcher.launch(intent) }
        .onFailure { onNotify("语音识别没启动起来。直接打字吧。") }
}

private fun onDeviceReady(ctx: Context): Boolean =
    runCatching {
        // SpeechRecognizer.isOnDeviceRecognitionAvailable exists only from API 31 (S). The &&
        // short-circuits, so older devices get false without calling it, and any throw also
        // becomes false.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            SpeechRecognizer.isOnDeviceRecognitionAvailable(ctx)
    }.getOrDefault(false)

/** 把一段文字交给系统分享面板。 */
internal fun shareText(ctx: Context, text: String, onNotify: (String) -> Unit) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }
    val opened = runCatching { ctx.startActivity(Intent.createChooser(intent, "分享这段")) }
    // Failure to open the chooser is reported instead of crashing.
    if (opened.isFailure) onNotify("没有能接收文字的应用")
}
