/*
 * Draws a chat panel for talking to writing agents about a book, from a session's messages, the
 * chosen agent and the text the book supplies as context. ChatSheet keeps the sheet's UI state in
 * remembered MutableState holders, derives counts and labels from the book on each recomposition,
 * and hands all of it to ChatSheetBody. Dialogs for viewing the context, acting on one message and
 * picking attachments are drawn after the sheet whenever their flags are set. User actions leave
 * through the callback parameters, and the session passed in is only read here. Small top-level
 * helpers read and write those holders, fill the lazy message list and merge speech results into
 * the composer text.
 */
package com.daltedex.novel.ui

import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.daltedex.novel.data.Agent
import com.daltedex.novel.data.AgentCard
import com.daltedex.novel.data.Book
import com.daltedex.novel.data.Notice
import com.daltedex.novel.data.Session
import com.daltedex.novel.data.TextKey
import com.daltedex.novel.data.autoWriterChapter
import com.daltedex.novel.data.contextForAi
import com.daltedex.novel.data.renderAiContext
import com.daltedex.novel.ui.theme.GlassSurface
import com.daltedex.novel.ui.theme.PaperCard
import kotlinx.coroutines.flow.first
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.unit.sp
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.LineFaint
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.ClipboardManager
import com.daltedex.novel.data.Message
import com.daltedex.novel.data.QuickChip
import com.daltedex.novel.ui.theme.InkFaint
import android.app.Activity
import androidx.activity.result.ActivityResult

/**
 * The opt-in covers WindowInsets.isImeVisible, an experimental layout API. Beyond the surface
 * itself, the sheet only computes values and passes them to ChatSheetBody by position, so that
 * argument order must match that function's parameters.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChatSheet(
    book: Book,
    session: Session?,
    agents: List<Agent>,
    currentAgentIndex: Int,
    currentKey: TextKey?,
    attached: List<TextKey>,
    onAttachChange: (List<String>) -> Unit,
    onAiPick: (String, (List<TextKey>?, String?) -> Unit) -> Unit,
    onOptimize: (String, String, (List<String>?, String?) -> Unit) -> Unit,
    aiBusySessionId: String?,
    onClose: () -> Unit,
    onOpenSessions: () -> Unit,
    onPickAgent: (Int) -> Unit,
    onNewSession: () -> Unit,
    onSend: (String, Boolean) -> Boolean,
    onRegenerate: (Boolean) -> Unit,
    onAnswerAsk: (Int, Int, String) -> Boolean = { _, _, _ -> false },
    onAnswerSkip: (Int, Int) -> Unit = { _, _ -> },
    onEditResend: (Int, String, Boolean) -> Boolean,
    notice: Notice?,
    onDismissNotice: (String) -> Unit,
    onNotify: (String) -> Unit,
    aiReady: Boolean = true,
    onGoConfig: () -> Unit = {},
    onApplyCard: (Int, AgentCard) -> String? = { _, _ -> null },
    onWriteBody: (Int, String) -> Unit = { _, _ -> },
    modifier: Modifier = Modifier,
) {
    // These holders are not keyed, so the maximized state, menus, composer text and rewrite state
    // carry over when the session changes; only the holders keyed on session?.id are recreated for
    // each session.
    val maximized = remember { mutableStateOf(false) }
    val agentMenu = remember { mutableStateOf(false) }
    val input = remember { mutableStateOf("") }
    val viewContext = remember { mutableStateOf(false) }
    val pickOpen = remember { mutableStateOf(false) }
    val suggestions = remember { mutableStateOf(emptyList<String>()) }
    val rewriting = remember { mutableStateOf(false) }
    val rewriteError = remember { mutableStateOf<String?>(null) }
    val rewriteSeq = remember { mutableStateOf(0) }
    // Keyed on the session id, so switching sessions turns this flag back on and drops any message
    // that was being edited.
    val useKb = remember(session?.id) { mutableStateOf(true) }
    val menuIdx = remember { mutableStateOf<Int?>(null) }
    val editingIdx = remember(session?.id) { mutableStateOf<Int?>(null) }
    // Each session keeps its own scroll position.
    val listState = rememberSaveable(session?.id ?: "none", saver = LazyListState.Saver) { LazyListState() }
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Speech input: the recognized text is appended to the composer, separated by a space.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        onSpeechResult(input, result)
    }
    val messages = session?.messages ?: emptyList()
    // Busy only when a request is running for this very session; with no session and no running
    // request both sides are null, and the first check rules that case out.
    val busy = aiBusySessionId != null && aiBusySessionId == session?.id
    // Falls back to the first agent when currentAgentIndex is out of range, and to an empty name
    // when there are no agents; e.g. index 5 with three agents shows agent 0's name.
    val agentName = agents.getOrNull(currentAgentIndex)?.name ?: agents.firstOrNull()?.name ?: ""
    // Recomputed on every recomposition from the current key, the knowledge-base flag and the
    // attachments.
    val segments = book.contextForAi(currentKey, useKb.value, attached)
    val ctxWords = segments.sumOf { it.words }
    // The auto-continue chapter only applies to a continuation agent that has no other context.
    val autoChapter = book.autoWriterChapter(currentKey)
        ?.takeIf { agentName.contains("续写") && segments.isEmpty() }
    // Each attachment is looked up first as a chapter, then as a document; a key that matches
    // neither counts as 0 words.
    val attachedWords = attached.sumOf { k -> book.chapterOrNull(k)?.words ?: book.docOrNull(k)?.words ?: 0 }
    // Chapters are labelled together with their position from chapterOrder; the label is null when
    // there is no current key or the key matches nothing.
    val currentLabel = currentKey?.let { k ->
        book.chapterOrNull(k)?.let { it.display(book.chapterOrder(it.id)) } ?: book.docOrNull(k)?.display
    }
    // The last message grows while a reply streams, so its length keys the follow effect below
    // even when the message count stays the same.
    val lastLength = messages.lastOrNull()?.text?.length ?: 0
    val imeVisible = WindowInsets.isImeVisible
    // Decides whether new content pulls the list to the bottom; it starts true for each session
    // and turns false when the user scrolls away from the end.
    var follow by remember(session?.id) { mutableStateOf(true) }
    // derivedStateOf changes only when reaching the end becomes possible or impossible, not on
    // every scroll frame.
    val atBottom by remember(listState) { derivedStateOf { !listState.canScrollForward } }
    // When a scroll gesture ends, keep following only if it left the list at the bottom.
    LaunchedEffect(listState) {
        snapshotFlow { listState.isScrollInProgress }.collect { scrolling -> if (!scrolling) follow = atBottom }
    }
    // On opening a session, jump to the end as soon as the list has items.
    LaunchedEffect(session?.id) {
        snapshotFlow { listState.layoutInfo.totalItemsCount }.first { it > 0 }
        // Targets Int.MAX_VALUE instead of a computed last index, then turns following back on so
        // the session's first replies are tracked.
        listState.scrollToItem(Int.MAX_VALUE)
        follow = true
    }
    // Stay at the bottom while replies stream in or the keyboard moves.
    LaunchedEffect(messages.size, lastLength, imeVisible) {
        // Skipped for an empty session and while the user has scrolled up, so reading older
        // messages while a reply grows leaves the view where it is.
        if (messages.isNotEmpty() && follow) listState.scrollToItem(Int.MAX_VALUE)
    }
    // Maximized fills the screen with square corners; otherwise the sheet takes 87% of the height
    // with only the top corners rounded.
    val shape = if (maximized.value) RoundedCornerShape(0.dp) else RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp)
    GlassSurface(
        shape,
        modifier.fillMaxWidth().fillMaxHeight(if (maximized.value) 1f else 0.87f).blockTouches(),
        PaperCard,
    ) {
        ChatSheetBody(
            onClose, notice, onDismissNotice, listState, messages, busy, onWriteBody, clipboard, context,
            onNotify, onRegenerate, useKb, onApplyCard, onAnswerAsk, onSend, onAnswerSkip, aiReady,
            onOpenSessions, session, agentMenu, agents, currentAgentIndex, onPickAgent, maximized,
            autoChapter, book, ctxWords, segments, currentLabel, viewContext, menuIdx, input, rewriting,
            suggestions, rewriteError, rewriteSeq, editingIdx, onGoConfig, launcher, onEditResend, attached,
            agentName, attachedWords, onOptimize, onAttachChange, pickOpen,
        )
    }
    if (viewContext.value) {
        // Built only while the dialog is open, from the same segments that ctxWords counts.
        val rendered = renderAiContext(book, segments)
        Dialog(onDismissRequest = { viewContext.value = false }) {
            GlassSurface(RoundedCornerShape(16.dp), Modifier.fillMaxWidth(), PaperCard) {
                ContextDialogContent(segments, ctxWords, rendered, viewContext)
            }
        }
    }
    val menuAt = menuIdx.value
    if (menuAt != null) {
        val msg = messages.getOrNull(menuAt)
        // The index can outlive its message, e.g. after switching to a shorter session; in that
        // case the menu is closed instead of shown.
        if (msg == null) {
            menuIdx.value = null
        } else {
            // Only the latest AI reply can be regenerated, and not while it is still being written.
            val canRegenerate = !msg.fromUser && menuAt == messages.lastIndex && !busy
            MessageMenu(
                msg.fromUser,
                canRegenerate,
                {
                    clipboard.setText(AnnotatedString(msg.text))
                    menuIdx.value = null
                },
                {
                    menuIdx.value = null
                    // runCatching turns a failed share launch, such as no app able to receive
                    // text, into a notice instead of a crash.
                    runCatching {
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, msg.text)
                        context.startActivity(Intent.createChooser(send, null))
                    }.onFailure { onNotify("无法分享") }
                },
                {
                    menuIdx.value = null
                    // Regenerates with the same knowledge-base flag that was used to build the
                    // context shown in the sheet.
                    onRegenerate(useKb.value)
                },
                {
                    // Records which message is being revised and copies its text into the
                    // composer, replacing whatever was typed there.
                    editingIdx.value = menuAt
                    input.value = msg.text
                    menuIdx.value = null
                },
                { menuIdx.value = null },
            )
        }
    }
    if (pickOpen.value) {
        ContextPickerSheet(
            book,
            attached,
            currentKey,
            { pickOpen.value = false },
            { ids ->
                onAttachChange(ids)
                // The picker closes only after the new selection has been passed up.
                pickOpen.value = false
            },
            onAiPick,
        )
    }
}

@Composable
private fun MenuRow(text: String, onClick: () -> Unit) {
    // clickable comes before padding, so the padded area is also part of the touch target.
    Text(text, color = Ink, fontSize = 14.sp,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 19.dp, vertical = 13.dp))
}

// Long-press menu for a chat message: own messages can be edited and resent,
// replies can be shared and, when allowed, regenerated.
@Composable
private fun MessageMenu(
    fromUser: Boolean, canRegenerate: Boolean,
    onCopy: () -> Unit, onShare: () -> Unit, onRegenerate: () -> Unit,
    onEdit: () -> Unit, onDismiss: () -> Unit
) {
    Dialog(onDismissRequest = onDismiss) {
        GlassSurface(
            shape = RoundedCornerShape(16.dp),
            modifier = Modifier.fillMaxWidth(),
            color = PaperCard
        ) {
            Column(Modifier.padding(vertical = 6.dp)) {
                MenuRow("复制", onCopy)
                if (fromUser) MenuRow("修改后重发", onEdit)
                else {
                    MenuRow("分享", onShare)
                    if (canRegenerate) MenuRow("重新回答", onRegenerate)
                }
                Box(Modifier.fillMaxWidth().height(1.dp).background(LineFaint))
                MenuRow("取消", onDismiss)
            }
        }
    }
}

internal fun openAgentMenu(state: MutableState<Boolean>) {
    setAgentMenuOpen(state, true)
}

internal fun closeAgentMenu(state: MutableState<Boolean>) {
    setAgentMenuOpen(state, false)
}

@Composable
internal fun ColumnScope.AgentMenuItems(
    list: List<Agent>,
    onSelect: (Int) -> Unit,
    state: MutableState<Boolean>,
) {
    // Each click handler is remembered per agent index, and it closes the menu before reporting
    // the choice.
    list.forEachIndexed { i1, agent ->
        DropdownMenuItem(
            text = { AgentMenuItemContent(agent) },
            onClick = remember(onSelect, i1) {
                {
                    setAgentMenuOpen(state, false)
                    onSelect(i1)
                }
            }
        )
    }
}

@Composable
internal fun AgentMenuItemContent(agent: Agent) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The agent's name is shown above its duty, which uses a smaller and fainter font.
        Text(agent.name, color = Ink, fontSize = 13.sp)
        Text(agent.duty, color = InkFaint, fontSize = 10.5.sp)
    }
}

// Flips the flag stored in state (read through getFlag10, written through setFlag11).
internal fun toggleFlag11(state: MutableState<Boolean>) {
    setFlag11(state, !getFlag10(state))
}

internal fun noticeClick(
    onSelect: (Any?) -> Unit,
    notice: Notice
) {
    // Only the notice's id is forwarded, not the notice itself.
    onSelect(notice.id)
}

// Flips the flag stored in state (read through getFlag37, written through setFlag38).
internal fun toggleFlag38(state: MutableState<Boolean>) {
    setFlag38(state, !getFlag37(state))
}

internal fun showFlag20(state: MutableState<Boolean>) {
    setFlag20(state, true)
}

internal fun LazyListScope.messageItems(
    list: List<Message>,
    z: Boolean,
    onApplyCard: (Int, AgentCard) -> String?,
    onNotify: (String) -> Unit,
    onAnswerAsk: (Int, Int, String) -> Boolean,
    onSend: (String, Boolean) -> Boolean,
    state: MutableState<Boolean>,
    onAnswerSkip: (Int, Int) -> Unit,
    onWriteBody: (Int, String) -> Unit,
    manager: ClipboardManager,
    context: Context,
    onRegenerate: (Boolean) -> Unit,
    state1: MutableState<Int?>
) {
    // The empty-state hint gets its own key and comes before the messages, so the list still shows
    // something when there are none.
    if (list.isEmpty()) {
        item(key = "empty") {
            emptyMessagesPlaceholder()
        }
    }
    // A message with a positive at gets a key built from at, fromUser and by; e.g. at 42 from the
    // user gives a key starting "a42-true-", which stays the same when other messages are inserted
    // before it. Any other message falls back to a key by position, such as "m3".
    items(
        count = list.size,
        key = { i ->
            val m = list[i]
            if (m.at > 0) "a${m.at}-${m.fromUser}-${m.by}" else "m$i"
        }
    ) { index ->
        ChatSheetMessageItem(
            list,
            list,
            z,
            onApplyCard,
            onNotify,
            onAnswerAsk,
            onSend,
            state,
            onAnswerSkip,
            onWriteBody,
            manager,
            context,
            onRegenerate,
            state1,
        )(index)
    }
    // The typing row follows the last message and is present only while z is true.
    if (z) {
        item(key = "typing") {
            typingIndicatorPlaceholder()
        }
    }
    // This 1dp tail is always emitted last, so the list built here always has at least one item.
    item(key = "tail") {
        tailPlaceholder()
    }
}

@Composable
private fun LazyItemScope.emptyMessagesPlaceholder() {
    ComposableSingletonsChatSheetKt.emptyChatHint(this)
}

@Composable
private fun typingIndicatorPlaceholder() {
    Text("…", color = InkFaint, fontSize = 13.sp)
}

@Composable
private fun tailPlaceholder() {
    Spacer(Modifier.height(1.dp))
}

internal fun quickChipClick(
    chip: QuickChip,
    state: MutableState<String>
) {
    // Replaces the composer text with the chip's prompt, whereas speech input appends to it.
    setText(state, chip.prompt)
}

private fun onIntPairIgnored(first: Int, second: Int) {
    return
}

private fun onNoArgIgnored() {
    return
}

private fun onIndexStringIgnored(index: Int, value: String) {
    return
}

private fun getFlag10(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFlag11(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getFlag13(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setAgentMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getText(state: MutableState<String>): String {
    return state.value
}

private fun setText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getFlag19(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFlag20(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getFlag22(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFlag23(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getList25(state: MutableState<List<String>>): List<String> {
    return state.value
}

private fun getFlag28(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFlag29(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getText31(state: MutableState<String>): String {
    return state.value
}

private fun getIndex34(state: MutableState<Int>): Int {
    return state.value
}

private fun setIndex35(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun getFlag37(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFlag38(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getNullableIndex40(state: MutableState<Int?>): Int? {
    return state.value
}

private fun getNullableIndex43(state: MutableState<Int?>): Int? {
    return state.value
}

private fun createListState(): LazyListState {
    return LazyListState()
}

// Appends the first speech recognition result to the current text, separated by a space.
private fun onSpeechResult(speechText: MutableState<String>, result: ActivityResult) {
    // A cancelled or failed recognition returns without touching the text.
    if (result.resultCode != Activity.RESULT_OK) {
        return
    }

    // Only the first candidate is used; missing result data or an empty result list gives an empty
    // string.
    val spoken = result.data
        ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
        ?.firstOrNull()
        .orEmpty()

    // Blank results are dropped, so no stray space is added.
    if (spoken.isBlank()) {
        return
    }

    val current = getText(speechText)
    // e.g. current "hello" and spoken "world" give "hello world"; a blank current text is
    // replaced, so "  " becomes just "world".
    val next = if (current.isBlank()) spoken else "$current $spoken"
    setText(speechText, next)
}

private fun getFlag55(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFlag56(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isLastItemVisible(listState: LazyListState): Boolean {
    val layout = listState.layoutInfo
    val lastVisible = layout.visibleItemsInfo.lastOrNull()
    // True when nothing is laid out, or when the last visible item is the final one; e.g. with 10
    // items and index 9 visible, it returns true.
    return lastVisible == null || lastVisible.index >= layout.totalItemsCount - 1
}
