/*
 * Hosts the writing screen for one text. It keeps the paragraph list, undo stack, focus, cursor,
 * search and panel state, rebuilds all of it whenever textKeyId changes, and hands it to
 * writeScreenEditorContent, which draws and edits. An effect merges new initialParagraphs from the
 * caller into the local list: a pure tail addition is appended after an undo snapshot, and any
 * other change replaces the list outright. Focus and cursor moves are queued as pending values,
 * and effects turn them into real requests a frame later. Around the editor the screen can lay out
 * side panes, and it hosts the quick memo dialog, the chapter image dialog, the back handler for
 * the tools panel and the Aa sheet.
 */
package com.daltedex.novel.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeContentPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import com.daltedex.novel.data.AppearancePrefs
import com.daltedex.novel.data.EditorPaper
import com.daltedex.novel.data.EditorStyle
import com.daltedex.novel.data.ReadingPrefs
import com.daltedex.novel.ui.theme.EditorDesk
import com.daltedex.novel.ui.theme.EditorInk
import com.daltedex.novel.ui.theme.EditorPaper
import com.daltedex.novel.ui.theme.EditorShell
import kotlinx.coroutines.launch

private const val PLACEHOLDER = "点这里开始写…"
private const val ScrimAlpha = 0.26f
private const val ToolsOpenThreshold = 0.18f

@Composable
fun WriteScreen(
    textKeyId: String,
    bookName: String,
    itemTitle: String,
    itemWhere: String?,
    initialParagraphs: List<String>,
    inBook: Boolean = true,
    appearance: AppearancePrefs = AppearancePrefs(),
    prefs: ReadingPrefs = ReadingPrefs(),
    onBack: () -> Unit,
    onParagraphsChange: (List<String>) -> Unit,
    onOpenCatalog: () -> Unit,
    onOpenChat: () -> Unit,
    onPrefsChange: (ReadingPrefs) -> Unit = {},
    onAppearanceChange: (AppearancePrefs) -> Unit = {},
    onPickEditorImage: () -> Unit = {},
    // Only founders may pick the glass surface; the Aa sheet shows that chip locked otherwise.
    canUseGlass: Boolean = false,
    onFlush: () -> Unit,
    todayWords: Int = 0,
    onOrbGesture: (Boolean) -> Unit = {},
    onQuickMemo: (String) -> Unit,
    onToast: (String) -> Unit,
    leftPane: (@Composable () -> Unit)? = null,
    rightPane: (@Composable () -> Unit)? = null,
) {
    // Local working copy of the paragraphs; because it is keyed on textKeyId, switching texts
    // starts again from the new text's initialParagraphs and does not carry the old text's edits
    // across.
    val paras = remember(textKeyId) { mutableStateOf(initialParagraphs.toList()) }
    val stack = remember(textKeyId) { UndoStack() }
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // 外部 initialParagraphs 上次同步到的快照（仅 LaunchedEffect 读写）。
    val seenExternal = remember(textKeyId) { mutableStateOf(initialParagraphs.toList()) }
    val editor = rememberScrollState()
    val revealTail = remember(textKeyId) { mutableStateOf(false) }
    val focusedIndex = remember(textKeyId) {
        mutableStateOf<Int?>(null)
    }
    val paraTops = remember(textKeyId) { mutableMapOf<Int, Float>() }
    val caretLine = remember(textKeyId) { mutableStateOf(Triple(-1, 0f, 0)) }
    val metaExpanded = remember(textKeyId) { mutableIntStateOf(0) }
    // Runs onFlush when the screen leaves composition and also when textKeyId changes, because the
    // old key's effect is disposed before the new one starts.
    DisposableEffect(textKeyId) {
        onDispose { onFlush() }
    }
    val requesters = remember(textKeyId) { mutableMapOf<Int, FocusRequester>() }
    val pendingFocus = remember(textKeyId) { mutableStateOf<Int?>(null) }
    val pendingCursor = remember(textKeyId) { mutableStateOf<Triple<Int, Int, Int>?>(null) }
    val requestCursor = remember(textKeyId) { mutableStateOf(CursorSignal(-1, 0, 0, 0)) }
    val showOrbNote = remember(textKeyId) { mutableStateOf(false) }
    val showChapter = remember(textKeyId) { mutableStateOf(false) }
    val showAa = remember(textKeyId) { mutableStateOf(false) }
    val showMenu = remember(textKeyId) { mutableStateOf(false) }
    val searchText = remember(textKeyId) { mutableStateOf("") }
    val searchHits = remember(textKeyId) { mutableStateOf(emptyList<Triple<Int, Int, Int>>()) }
    val searchIndex = remember(textKeyId) { mutableIntStateOf(0) }
    val replaceText = remember(textKeyId) { mutableStateOf("") }
    // Example: the last snapshot was [a, b], the caller now sends [a, b, c], and the user has
    // changed b to x locally; appendedTail gives [c], so paras becomes [a, x, c] and the local
    // edit survives. Any other change, such as [a, c], replaces paras with the caller's list.
    LaunchedEffect(textKeyId, initialParagraphs) {
        val prevExternal = seenExternal.value
        if (initialParagraphs == prevExternal) return@LaunchedEffect   // 快照没变 → 跳过
        seenExternal.value = initialParagraphs
        if (initialParagraphs == paras.value) return@LaunchedEffect    // 内容没变 → 只记快照
        val appended = appendedTail(prevExternal, initialParagraphs)
        if (appended != null) {
            // The snapshot is taken before the append so one undo removes the appended paragraphs;
            // with no focused paragraph it is recorded against index 0.
            stack.snapshotNow(paras.value, focusedIndex.value ?: 0)
            paras.value = paras.value + appended
            revealTail.value = true
        } else {
            paras.value = initialParagraphs
        }
    }
    LaunchedEffect(revealTail.value) {
        if (!revealTail.value) return@LaunchedEffect
        // Waiting three frames lets the new paragraphs be laid out first, so maxValue already
        // includes them when the scroll starts.
        repeat(3) { withFrameNanos { } }
        editor.animateScrollTo(editor.maxValue)
        // Clearing the flag lets a later append trigger the scroll again; the relaunch this causes
        // returns at the first check.
        revealTail.value = false
    }
    LaunchedEffect(pendingFocus.value) {
        val index = pendingFocus.value ?: return@LaunchedEffect
        // If no requester is registered for that index, the request is dropped, but the pending
        // value is still cleared.
        requesters[index]?.requestFocus()
        pendingFocus.value = null
    }
    // 等一帧再投光标信号。
    LaunchedEffect(pendingCursor.value) {
        val p = pendingCursor.value ?: return@LaunchedEffect
        withFrameNanos { }
        pendingCursor.value = null
        // Bumping seq makes each signal differ from the one before, so asking twice for the same
        // paragraph and offsets still yields a new state value.
        requestCursor.value = CursorSignal(p.first, p.second, p.third, requestCursor.value.seq + 1)
    }
    // Counts non-whitespace characters across all paragraphs, so ["a b", " c"] gives 3.
    val chars = paras.value.sumOf { p -> p.count { !it.isWhitespace() } }
    val dragPull = remember(textKeyId) { mutableStateOf<Float?>(null) }
    val pullAnim = remember(textKeyId) { Animatable(0f) }
    val toolsPanelPx = with(LocalDensity.current) { ToolsPanelHeight.toPx() }
    val haptic = LocalHapticFeedback.current
    val showTools = remember(textKeyId) { mutableStateOf(false) }
    // During a drag, dragPull holds the live offset; once it is null, the animated value is used
    // instead.
    fun pullNow(): Float = dragPull.value ?: pullAnim.value
    val pull = pullNow()
    val backdrop = rememberBackdropBitmap(appearance.editorImageUri, appearance.editorImageBlur)
    val hasPanes = leftPane != null || rightPane != null
    val desk = EditorDesk
    val shell = EditorShell
    // The hint colour sits 90% of the way from ink to paper, close to the page colour.
    val hint = lerp(EditorInk, EditorPaper, 0.9f)
    val isEditor = appearance.style == EditorStyle.CARD
    val paperImage = appearance.editorPaper == com.daltedex.novel.data.EditorPaper.IMAGE
    // Paper opacity applies only to the card style with an image paper and is clamped to 0.55..1,
    // so 0.3 becomes 0.55; every other combination uses 1.
    val paperAlphaScale = if (isEditor && paperImage) {
        appearance.paperOpacity.coerceIn(0.55f, 1f)
    } else 1f
    // Wrapping the editor in a lambda lets the same content either fill the screen alone or sit in
    // the middle slot of the pane row.
    val content: @Composable () -> Unit = {
        writeScreenEditorContent(
            appearance, desk, backdrop, hasPanes, shell, stack, paras, focusedIndex, onToast,
            onParagraphsChange, pendingFocus, pendingCursor, inBook, onOpenCatalog, scope, dragPull,
            pullAnim, showTools, onOpenChat, onOrbGesture, pull, isEditor, textKeyId, toolsPanelPx,
            haptic, hint, onBack, bookName, todayWords, chars, showAa, showMenu, searchText,
            searchHits, searchIndex, replaceText, paperAlphaScale, prefs, caretLine, paraTops, editor,
            itemWhere, itemTitle, requesters, requestCursor, metaExpanded, showOrbNote, clipboard,
            showChapter,
        )
    }
    if (!hasPanes) {
        content()
    } else {
        // 有侧栏时把编辑区夹在左右栏之间。
        val panes = LocalPaneWidths.current
        Row(
            modifier = Modifier
                .fillMaxSize()
                .background(EditorPaper)
                .safeContentPadding()
        ) {
            if (leftPane != null) {
                Box(modifier = Modifier.width(panes.navWidth).fillMaxHeight()) { leftPane() }
                PaneRule()
            }
            // weight(1f) gives the editor whatever width the fixed-width panes and rules leave
            // over.
            Box(modifier = Modifier.weight(1f).fillMaxHeight()) { content() }
            if (rightPane != null) {
                PaneRule()
                Box(modifier = Modifier.width(panes.sideWidth).fillMaxHeight()) { rightPane() }
            }
        }
    }
    if (showOrbNote.value) {
        // This remember lives only while the dialog is shown, so each opening starts with an empty
        // note.
        val orbNote = remember { mutableStateOf("") }
        AppDialog(
            onDismiss = { showOrbNote.value = false },
            confirmButton = {
                TextButton(onClick = {
                    val note = orbNote.value.trim()
                    if (note.isNotEmpty()) {
                        // Only a note with text left after trimming reaches onQuickMemo and the
                        // toast; a blank one just closes the dialog.
                        onQuickMemo(note)
                        onToast("已记下")
                    }
                    showOrbNote.value = false
                }) { Text("记下") }
            },
            dismissButton = {
                TextButton(onClick = { showOrbNote.value = false }) { Text("取消") }
            },
            title = { Text("随手记") },
            body = {
                OutlinedTextField(value = orbNote.value, onValueChange = { orbNote.value = it })
            },
        )
    }
    if (showChapter.value) {
        ChapterPngDialog(bookName, itemTitle, itemWhere, paras.value, { showChapter.value = false }, onToast)
    }
    // Enabled only while the tools panel is shown, so back then closes the panel: the drag value
    // is dropped so the animated value takes over, and the pull animates back to 0.
    BackHandler(enabled = showTools.value) {
        scope.launch {
            dragPull.value = null
            showTools.value = false
            pullAnim.animateTo(0f)
        }
    }
    // The sheet is always composed and gets its visibility as the first argument rather than
    // sitting inside an if.
    EditorAaSheet(
        showAa.value,
        appearance,
        prefs,
        onAppearanceChange,
        onPrefsChange,
        onPickEditorImage,
        { showAa.value = false },
        canUseGlass,
        onToast,
    )
}

/** 找出 next 相对 prev 在末尾追加的那段（外部新增段）；非尾部追加（替换/插入中段）返回 null。 */
private fun appendedTail(prev: List<String>, next: List<String>): List<String>? {
    // A list no longer than prev cannot be a tail append, for example [a, b] against [a, b] or
    // [a].
    if (next.size <= prev.size) return null
    // Every earlier paragraph must match exactly; going from [a, b] to [a, c, d] fails here at
    // index 1.
    for (i in prev.indices) {
        if (prev[i] != next[i]) return null
    }
    // The result is the part of next past prev's length, for example [c, d] when going from [a, b]
    // to [a, b, c, d].
    return next.subList(prev.size, next.size)
}
