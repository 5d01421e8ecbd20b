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
    onAiPick: (String, (List<TextKey>, String) -> Unit) -> Unit,
    onOptimize: (String, String, (List<String>, String) -> Unit) -> Unit,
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
    val maximized = remember { mutableStateOf(false) }
    val agentMenu = remember { mutableStateOf(false) }
    val input = remember { mutableStateOf("") }
    val viewContext = remember { mutableStateOf(false) }
    val pickOpen = remember { mutableStateOf(false) }
    val expandedIdx = remember { mutableStateOf(emptyList<Int>()) }
    val confirmClear = remember { mutableStateOf(false) }
    val cardPreview = remember { mutableStateOf<AgentCard?>(null) }
    val cardIndex = remember { mutableStateOf(0) }
    // Reset per session so the knowledge-base toggle does not carry across sessions.
    val useKb = remember(session?.id) { mutableStateOf(true) }
    val menuIdx = remember { mutableStateOf<Int?>(null) }
    // Reset per session so an edit in progress never points into a different session's messages.
    val editingIdx = remember(session?.id) { mutableStateOf<Int?>(null) }
    // Each session keeps its own scroll position.
    val listState = rememberSaveable(session?.id ?: "none", saver = LazyListState.Saver) { LazyListState() }
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Speech input: the recognized text is appended to the composer.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val spoken = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        // The recognized text is appended with no separator.
        if (!spoken.isNullOrBlank()) input.value += spoken
    }
    val messages = session?.messages ?: emptyList()
    // A busy AI in another session must not lock this one; with no session open this is always
    // false.
    val busy = aiBusySessionId != null && aiBusySessionId == session?.id
    // An out-of-range index falls back to the first agent, then to an empty name, which never
    // matches the continuation check below.
    val agentName = agents.getOrNull(currentAgentIndex)?.name ?: agents.firstOrNull()?.name ?: ""
    val segments = contextForAi(book, currentKey, useKb.value, attached)
    val ctxWords = segments.sumOf { it.words }
    // The auto-continue chapter only applies to a continuation agent that has no other context.
    val autoChapter = autoWriterChapter(book, currentKey)
        ?.takeIf { agentName.contains("续写") && segments.isEmpty() }
    // Keys that resolve to neither a chapter nor a doc count as zero words.
    val attachedWords = attached.sumOf { k -> book.chapterOrNull(k)?.words ?: book.docOrNull(k)?.words ?: 0 }
    val currentLabel = currentKey?.let { k ->
        book.chapterOrNull(k)?.let { it.display(book.chapterOrder(it.id)) } ?: book.docOrNull(k)?.display
    }
    val lastLength = messages.lastOrNull()?.text?.length ?: 0
    val imeVisible = WindowInsets.isImeVisible
    var follow by remember(session?.id) { mutableStateOf(true) }
    // An empty or unscrollable list also counts as at the bottom.
    val atBottom by remember { derivedStateOf { !listState.canScrollForward } }
    // When a scroll gesture ends, keep following only if it left the list at the bottom.
    LaunchedEffect(listState) {
        // Following is decided only after a gesture ends, so a user scroll upward stops
        // auto-scroll and scrolling back to the end resumes it.
        snapshotFlow { listState.isScrollInProgress }.collect { scrolling -> if (!scrolling) follow = atBottom }
    }
    // On opening a session, jump to the end as soon as the list has items.
    LaunchedEffect(session?.id) {
        // Scrolling before the first layout has no items to land on, so wait until the list
        // reports at least one.
        snapshotFlow { listState.layoutInfo.totalItemsCount }.first { it > 0 }
        // Int.MAX_VALUE points past any real index, so this lands on the last item whatever the
        // list size.
        listState.scrollToItem(Int.MAX_VALUE)
        follow = true
    }
    // Stay at the bottom while replies stream in or the keyboard moves.
    LaunchedEffect(messages.size, lastLength, imeVisible) {
        // lastLength is a key so that a streaming reply growing in place, with no new message,
        // still pulls the list down; imeVisible re-pins the bottom when the keyboard changes the
        // viewport.
        if (messages.isNotEmpty() && follow) listState.scrollToItem(Int.MAX_VALUE)
    }
    // Maximized fills the screen with square corners; otherwise the sheet covers 87% of the
    // height.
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
            autoChapter, book, ctxWords, segments, currentLabel, viewContext, menuIdx, input, confirmClear,
            expandedIdx, cardPreview, cardIndex, editingIdx, onGoConfig, launcher, onEditResend, attached,
            agentName, attachedWords, onOptimize, onAttachChange, pickOpen,
        )
    }
    if (viewContext.value) {
        // Rendered only while the dialog is open.
        val rendered = renderAiContext(book, segments)
        Dialog(onDismissRequest = { viewContext.value = false }) {
            ContextDialogContent(segments, ctxWords, rendered, viewContext)
        }
    }
    val menuAt = menuIdx.value
    if (menuAt != null) {
        val msg = messages.getOrNull(menuAt)
        // The message list can shrink while the menu is open, so a stale index just closes the
        // menu.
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
                    // startActivity throws when no app can take the share; that failure becomes a
                    // notice instead of a crash.
                    runCatching {
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, msg.text)
                        context.startActivity(Intent.createChooser(send, null))
                    }.onFailure { onNotify("无法分享") }
                },
                {
                    menuIdx.value = null
                    onRegenerate(useKb.value)
                },
                {
                    // The edited index and the prefilled text go together; the composer uses
                    // editingIdx to resend in place of sending new.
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
                pickOpen.value = false
            },
            onAiPick,
        )
    }
}

private val SpeakerPalette = listOf(
    Color(0xFF2F5BFF), Color(0xFF0E9F6E), Color(0xFFB45309),
    Color(0xFF7C3AED), Color(0xFFBE123C), Color(0xFF0E7490),
)
