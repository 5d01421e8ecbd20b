/*
 * Holds the editing logic for a chapter stored as a list of paragraph strings, where every piece
 * of screen state is a Compose state passed in by the caller. Each edit takes an undo snapshot
 * first, then goes through commit, which writes the new list to state and then calls the caller's
 * callback, and finally places the caret. Find keeps a list of (paragraph, start, end) matches and
 * highlights one at a time through selectRange. The tools panel's pull runs from 0 to 1: a
 * non-null drag value overrides the Animatable until settleTools hands control back to it. Copying
 * to the clipboard and a small dialog for saving an inspiration draft round out the file.
 */
package com.daltedex.novel.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.daltedex.novel.data.AppearancePrefs
import com.daltedex.novel.data.ReadingPrefs
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.daltedex.novel.ui.theme.EditorInkFaint
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.daltedex.novel.ui.theme.InkFaint
import kotlinx.coroutines.launch

/**
 * These one-line helpers only read or write the value or intValue of the state passed in. They
 * hold no state of their own.
 */
private fun paragraphsOf(s: MutableState<List<String>>): List<String> = s.value

private fun paragraphsNow(s: MutableState<List<String>>): List<String> = s.value

internal fun readFlag(s: MutableState<Boolean>): Boolean = s.value

private fun writeFlag(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun readIndex(s: MutableState<Int?>): Int? = s.value

internal fun readTripleFloat(s: MutableState<Triple<Int, Float, Int>>): Triple<Int, Float, Int> = s.value

private fun readIntAt(s: MutableIntState): Int = s.intValue

private fun readCursor(s: MutableState<Int?>): Int? = s.value

private fun readSelection(s: MutableState<Triple<Int, Int, Int>>): Triple<Int, Int, Int> = s.value

private fun readSwitch(s: MutableState<Boolean>): Boolean = s.value

private fun writeSwitch(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun readPin(s: MutableState<Boolean>): Boolean = s.value

private fun writePin(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun readLock(s: MutableState<Boolean>): Boolean = s.value

private fun writeLock(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun readMark(s: MutableState<Boolean>): Boolean = s.value

private fun writeMark(s: MutableState<Boolean>, v: Boolean) { s.value = v }

internal fun readFindQuery(s: MutableState<String>): String = s.value

internal fun readMatches(s: MutableState<List<Triple<Int, Int, Int>>>): List<Triple<Int, Int, Int>> = s.value

internal fun readMatchIndex(s: MutableIntState): Int = s.intValue

internal fun readReplaceText(s: MutableState<String>): String = s.value

private fun readToolsOpen(s: MutableState<Boolean>): Boolean = s.value

private fun writeToolsOpen(s: MutableState<Boolean>, open: Boolean) { s.value = open }

// Snaps the panel to its current pull (drag or animation) and animates it to the target,
// then records whether it ended up open.
internal suspend fun settleTools(
    pullAnim: Animatable<Float, AnimationVector1D>,
    dragPull: MutableState<Float?>,
    toolsOpen: MutableState<Boolean>,
    target: Float,
) {
    // The drag value is read first because pullNow prefers it. Clearing dragPull then hands
    // control back to pullAnim, and snapTo puts the Animatable at that same spot, so the animation
    // starts where the finger let go instead of jumping.
    val from = pullNow(pullAnim, dragPull)
    dragPull.value = null
    pullAnim.snapTo(from)
    // Easing depends on direction: a move toward a higher pull uses Motion.Standard and any other
    // uses Motion.Exit. For example, from 0.3 to 1 picks Standard, and from 0.7 to 0 picks Exit.
    pullAnim.animateTo(
        targetValue = target,
        animationSpec = tween(
            220,
            easing = if (target > from) Motion.Standard else Motion.Exit,
        ),
    )
    // This line runs only after animateTo finishes. If a newer animation on pullAnim cancels this
    // one, animateTo throws and toolsOpen keeps its old value. With the 0.5 cut, a target of 1
    // counts as open and 0 as closed.
    toolsOpen.value = target > 0.5f
}

/**
 * The pointerInput block restarts only when key or tapToggles changes. The scope, panelPx, haptic
 * and the states are captured from the call that started it. Each gesture is handed to
 * toolsGestureDetector with a 4dp lock threshold and the flick distance converted to pixels.
 */
internal fun toolsGesture(
    key: String,
    scope: CoroutineScope,
    panelPx: Float,
    haptic: HapticFeedback,
    pullAnim: Animatable<Float, AnimationVector1D>,
    dragPull: MutableState<Float?>,
    toolsOpen: MutableState<Boolean>,
    tapToggles: Boolean = true,
): Modifier =
    Modifier.pointerInput(key, tapToggles) {
        val slop = 4.dp.toPx()
        val flickPx = GestureSpec.FlickDistance.toPx()
        // awaitEachGesture runs the detector once per pointer sequence and then loops, so each
        // detector call sees exactly one gesture.
        awaitEachGesture {
            toolsGestureDetector(
                lockPx = slop,
                tapToggles = tapToggles,
                coroutineScope = scope,
                flickPx = flickPx,
                panelPx = panelPx,
                haptic = haptic,
                pullAnim = pullAnim,
                dragPull = dragPull,
                toolsOpen = toolsOpen,
            )
        }
    }

// Opens the tools panel all the way (the orb's 工具 action).
internal fun openSlider(
    scope: CoroutineScope,
    pullAnim: Animatable<Float, AnimationVector1D>,
    dragPull: MutableState<Float?>,
    toolsOpen: MutableState<Boolean>,
) {
    // launch returns at once, so the panel is still animating after openSlider returns.
    scope.launch { settleToolsToEnd(pullAnim, dragPull, toolsOpen) }
}

// Closes the tools panel and opens the find bar (the panel's 查找 button).
internal fun closeToolsPanel(
    scope: CoroutineScope,
    pullAnim: Animatable<Float, AnimationVector1D>,
    dragPull: MutableState<Float?>,
    toolsOpen: MutableState<Boolean>,
    searchVisible: MutableState<Boolean>,
) {
    scope.launch { settleToolsToStart(pullAnim, dragPull, toolsOpen) }
    // The find bar becomes visible right away, while the panel is still closing, because the
    // launched settle is not awaited.
    showPanel(searchVisible)
}

private fun readDragPull(s: MutableState<Float?>): Float? = s.value

// The live drag position wins over the animated value while a drag is in progress.
internal fun pullNow(pullAnim: Animatable<Float, AnimationVector1D>, dragPull: MutableState<Float?>): Float =
    dragPull.value ?: pullAnim.value

/**
 * Clamps to the 0..1 pull range, so 1.3 becomes 1 and -0.2 becomes 0. While it is non-null, this
 * value overrides the animated pull in pullNow.
 */
internal fun dragTo(dragPull: MutableState<Float?>, f: Float) {
    dragPull.value = f.coerceIn(0f, 1f)
}

private fun noopBoolean(value: Boolean) {}

private fun noopUnit() {}

private fun ignoreReadingPrefs(value: ReadingPrefs) {}

private fun ignoreAppearancePrefs(value: AppearancePrefs) {}

/**
 * State is written before the callback, so onCommit receives the same list the screen now holds.
 * Every edit path in this file ends here.
 */
private fun commit(onCommit: (List<String>) -> Unit, bodyParas: MutableState<List<String>>, next: List<String>) {
    bodyParas.value = next
    onCommit(next)
}

/**
 * toList copies the paragraphs so that later edits cannot change the entry. A null cursor is
 * recorded as paragraph 0.
 */
private fun entryNow(bodyParas: MutableState<List<String>>, cursor: MutableState<Int?>): UndoStack.Entry =
    UndoStack.Entry(bodyParas.value.toList(), cursor.value ?: 0)

private fun placeCursor(
    bodyParas: MutableState<List<String>>,
    cursor: MutableState<Int?>,
    selection: MutableState<Triple<Int, Int, Int>?>,
    line: Int,
    col: Int?,
) {
    val lines = bodyParas.value
    val safeLine = line.coerceIn(0, (lines.size - 1).coerceAtLeast(0))
    cursor.value = safeLine
    // Without an explicit column the caret goes to the end of the paragraph.
    val to = col ?: lines.getOrNull(safeLine)?.length ?: 0
    selection.value = Triple(safeLine, to, to)
}

/**
 * Clamps from into 0..len and to into from..len, so the range is never reversed or out of bounds.
 * For a paragraph of length 5, from 7 and to 3 give (5, 5). The paragraph is sent to focusTarget
 * so it can be brought into view.
 */
private fun selectRange(
    bodyParas: MutableState<List<String>>,
    focusTarget: MutableState<Int?>,
    selection: MutableState<Triple<Int, Int, Int>?>,
    para: Int,
    from: Int,
    to: Int,
) {
    val lines = bodyParas.value
    val safeLine = para.coerceIn(0, (lines.size - 1).coerceAtLeast(0))
    val len = lines.getOrNull(safeLine)?.length ?: 0
    val safeFrom = from.coerceIn(0, len)
    val safeTo = to.coerceIn(safeFrom, len)
    focusTarget.value = safeLine
    selection.value = Triple(safeLine, safeFrom, safeTo)
}

/**
 * Stores the raw query but searches for its trimmed form, so a query of only spaces clears the
 * matches. matchIndex goes back to 0 and the first match, if any, is selected. With no match, the
 * selection is left as it was.
 */
private fun refreshFind(
    findQuery: MutableState<String>,
    bodyParas: MutableState<List<String>>,
    matches: MutableState<List<Triple<Int, Int, Int>>>,
    matchIndex: MutableIntState,
    focusTarget: MutableState<Int?>,
    selection: MutableState<Triple<Int, Int, Int>?>,
    query: String,
) {
    findQuery.value = query
    val needle = query.trim()
    val found = if (needle.isEmpty()) emptyList() else buildList {
        bodyParas.value.forEachIndexed { line, text ->
            var from = 0
            // Matches are collected left to right without overlap. For "aaaa" and the needle "aa",
            // hits are found at 0 and 2, then from becomes 4 and the loop ends. coerceAtLeast(1)
            // keeps from moving forward.
            while (from <= text.length - needle.length) {
                val at = text.indexOf(needle, from, ignoreCase = true)
                if (at < 0) break
                add(Triple(line, at, at + needle.length))
                from = at + needle.length.coerceAtLeast(1)
            }
        }
    }
    matches.value = found
    matchIndex.intValue = 0
    found.firstOrNull()?.let { m -> selectRange(bodyParas, focusTarget, selection, m.first, m.second, m.third) }
}

private fun replaceAll(
    undo: UndoStack,
    onToast: (String) -> Unit,
    findQuery: MutableState<String>,
    matches: MutableState<List<Triple<Int, Int, Int>>>,
    bodyParas: MutableState<List<String>>,
    cursor: MutableState<Int?>,
    replaceText: MutableState<String>,
    onCommit: (List<String>) -> Unit,
    matchIndex: MutableIntState,
    focusTarget: MutableState<Int?>,
    selection: MutableState<Triple<Int, Int, Int>?>,
) {
    val needle = findQuery.value.trim()
    // Nothing happens without a trimmed needle and an existing match list. The reported count is
    // the size of that list from before the replacement.
    if (needle.isEmpty() || matches.value.isEmpty()) return
    val replaced = matches.value.size
    // The snapshot is taken before commit, so undo brings back the text as it was before the
    // replacement.
    undo.snapshotNow(bodyParas.value, cursor.value ?: 0)
    // Escaping makes characters such as '.' or '$' literal in both the pattern and the
    // replacement. The case-insensitive regex matches the same text that the ignoreCase search in
    // refreshFind found.
    val find = Regex(Regex.escape(needle), RegexOption.IGNORE_CASE)
    val repl = Regex.escapeReplacement(replaceText.value)
    val next = bodyParas.value.map { if (it.contains(needle, ignoreCase = true)) find.replace(it, repl) else it }
    commit(onCommit, bodyParas, next)
    // Searching again rewrites findQuery with the trimmed needle. It usually finds nothing, unless
    // the replacement text itself contains the needle.
    refreshFind(findQuery, bodyParas, matches, matchIndex, focusTarget, selection, needle)
    onToast("已替换 $replaced 处")
}

private fun stepFind(
    matches: MutableState<List<Triple<Int, Int, Int>>>,
    matchIndex: MutableIntState,
    bodyParas: MutableState<List<String>>,
    focusTarget: MutableState<Int?>,
    selection: MutableState<Triple<Int, Int, Int>?>,
    dir: Int,
) {
    if (matches.value.isEmpty()) return
    // Kotlin's % keeps the sign of the left side, so size is added before the second %. With index
    // 0, dir -1 and size 3: -1 % 3 is -1, plus 3 is 2, and 2 % 3 is 2.
    val size = matches.value.size
    // Wraps around in both directions.
    matchIndex.intValue = ((matchIndex.intValue + dir) % size + size) % size
    matches.value.getOrNull(matchIndex.intValue)?.let { m -> selectRange(bodyParas, focusTarget, selection, m.first, m.second, m.third) }
}

/**
 * tail may contain newlines, and each piece becomes its own paragraph after the split one. For
 * example, [A, B] split at 0 with head "x" and tail "y\nz" gives [x, y, z, B], and the caret lands
 * at paragraph 2, column 1.
 */
private fun splitAt(
    undo: UndoStack,
    bodyParas: MutableState<List<String>>,
    cursor: MutableState<Int?>,
    onCommit: (List<String>) -> Unit,
    dirty: MutableState<Int?>,
    selection: MutableState<Triple<Int, Int, Int>?>,
    paragraph: Int,
    head: String,
    tail: String,
) {
    undo.snapshotNow(bodyParas.value, cursor.value ?: paragraph)
    // split always returns at least one element, so an empty tail still adds one empty paragraph.
    val parts = tail.split('\n')
    val next = bodyParas.value.toMutableList()
    next[paragraph] = head
    next.addAll(paragraph + 1, parts)
    commit(onCommit, bodyParas, next)
    // The caret is placed through dirty, not cursor, at the end of the last inserted piece.
    placeCursor(bodyParas, dirty, selection, paragraph + parts.size, parts.lastOrNull()?.length ?: 0)
}

private fun deleteParagraphAt(
    undo: UndoStack,
    bodyParas: MutableState<List<String>>,
    cursor: MutableState<Int?>,
    onCommit: (List<String>) -> Unit,
    dirty: MutableState<Int?>,
    selection: MutableState<Triple<Int, Int, Int>?>,
    paragraph: Int,
) {
    // Deleting the only remaining paragraph is refused, so the body never becomes an empty list.
    if (bodyParas.value.size <= 1) return
    undo.snapshotNow(bodyParas.value, cursor.value ?: paragraph)
    val next = bodyParas.value.toMutableList()
    next.removeAt(paragraph)
    commit(onCommit, bodyParas, next)
    // The caret goes to the end of the paragraph before the deleted one. Deleting paragraph 0 of
    // [A, B] leaves [B], with the caret at the end of B.
    val line = (paragraph - 1).coerceAtLeast(0)
    placeCursor(bodyParas, dirty, selection, line, next.getOrNull(line)?.length ?: 0)
}

/**
 * Hands the current state to the stack. If an entry comes back, its paragraphs are committed and
 * the caret goes to the end of its focus paragraph. A null result only shows a toast, and the text
 * and caret stay as they are.
 */
internal fun undo(
    undo: UndoStack,
    onToast: (String) -> Unit,
    bodyParas: MutableState<List<String>>,
    cursor: MutableState<Int?>,
    onCommit: (List<String>) -> Unit,
    dirty: MutableState<Int?>,
    selection: MutableState<Triple<Int, Int, Int>?>,
) {
    val prev = undo.undo(entryNow(bodyParas, cursor))
    if (prev == null) {
        onToast("没有可撤销的改动")
        return
    }
    commit(onCommit, bodyParas, prev.paras)
    placeCursor(bodyParas, dirty, selection, prev.focus, null)
    onToast("已撤销")
}

/**
 * Follows the same flow as undo but uses the stack's redo side. Because col is null, the caret
 * goes to the end of the entry's focus paragraph.
 */
internal fun redo(
    undo: UndoStack,
    onToast: (String) -> Unit,
    bodyParas: MutableState<List<String>>,
    cursor: MutableState<Int?>,
    onCommit: (List<String>) -> Unit,
    dirty: MutableState<Int?>,
    selection: MutableState<Triple<Int, Int, Int>?>,
) {
    val next = undo.redo(entryNow(bodyParas, cursor))
    if (next == null) {
        onToast("没有可重做的改动")
        return
    }
    commit(onCommit, bodyParas, next.paras)
    placeCursor(bodyParas, dirty, selection, next.focus, null)
    onToast("已重做")
}

internal fun showPanel(visible: MutableState<Boolean>) {
    visible.value = true
}

internal fun onFindQueryChange(
    findQuery: MutableState<String>,
    text: MutableState<List<String>>,
    matches: MutableState<List<Triple<Int, Int, Int>>>,
    findCur: MutableIntState,
    selection: MutableState<Int?>,
    scrollTarget: MutableState<Triple<Int, Int, Int>?>,
    query: String,
) {
    // selection and scrollTarget fill refreshFind's focus-target and selection-triple slots, so
    // every change to the query runs a new search.
    refreshFind(findQuery, text, matches, findCur, selection, scrollTarget, query)
}

// Find field decoration: a faint hint while the query is empty.
@Composable
internal fun FindFieldDecoration(findQuery: MutableState<String>, inner: @Composable () -> Unit) {
    Box {
        // The hint shows only while the query is exactly empty, so a query of spaces hides it.
        // inner is drawn after the hint so that it sits on top inside the Box.
        if (findQuery.value.isEmpty()) {
            Text("\u5728\u672c\u7ae0\u91cc\u627e\u2026", color = EditorInkFaint, fontSize = 13.5.sp)
        }
        inner()
    }
}

internal fun findPrevious(
    matches: MutableState<List<Triple<Int, Int, Int>>>,
    findCur: MutableIntState,
    text: MutableState<List<String>>,
    selection: MutableState<Int?>,
    scrollTarget: MutableState<Triple<Int, Int, Int>?>,
) {
    // Steps backward, wrapping from the first match to the last.
    stepFind(matches, findCur, text, selection, scrollTarget, -1)
}

internal fun findNext(
    matches: MutableState<List<Triple<Int, Int, Int>>>,
    findCur: MutableIntState,
    text: MutableState<List<String>>,
    selection: MutableState<Int?>,
    scrollTarget: MutableState<Triple<Int, Int, Int>?>,
) {
    // Steps forward, wrapping from the last match to the first.
    stepFind(matches, findCur, text, selection, scrollTarget, 1)
}

// Closes the find bar, clears the query and matches, and restores the saved position.
internal fun closeFind(
    findVisible: MutableState<Boolean>,
    findQuery: MutableState<String>,
    matches: MutableState<List<Triple<Int, Int, Int>>>,
    savedSelection: MutableState<Int?>,
    selection: MutableState<Int?>,
) {
    // findCur is not reset here; refreshFind sets it back to 0 on the next query.
    findVisible.value = false
    findQuery.value = ""
    matches.value = emptyList()
    // A null saved position falls back to paragraph 0.
    selection.value = savedSelection.value ?: 0
}

internal fun onReplacementChange(replacement: MutableState<String>, text: String) {
    replacement.value = text
}

// Replace field decoration: a faint hint while the replacement is empty.
@Composable
internal fun ReplaceFieldDecoration(replacement: MutableState<String>, inner: @Composable () -> Unit) {
    Box {
        // Uses the same layout as FindFieldDecoration: the hint shows only while the replacement
        // is exactly empty.
        if (replacement.value.isEmpty()) {
            Text("\u6362\u6210\u2026", color = EditorInkFaint, fontSize = 13.5.sp)
        }
        inner()
    }
}

internal fun replaceAllMatches(
    undoStack: UndoStack,
    onToast: (String) -> Unit,
    findQuery: MutableState<String>,
    matches: MutableState<List<Triple<Int, Int, Int>>>,
    text: MutableState<List<String>>,
    savedSelection: MutableState<Int?>,
    replacement: MutableState<String>,
    onChanged: (List<String>) -> Unit,
    findCur: MutableIntState,
    selection: MutableState<Int?>,
    scrollTarget: MutableState<Triple<Int, Int, Int>?>,
) {
    // savedSelection is passed in the cursor slot, so the undo snapshot records the saved position
    // as its focus.
    replaceAll(
        undoStack, onToast, findQuery, matches, text, savedSelection, replacement, onChanged, findCur,
        selection, scrollTarget,
    )
}

/** Records the top offset of item [i] within its parent. */
private fun MutableMap<Int, Float>.recordLineOffset(i: Int, c: LayoutCoordinates) {
    this[i] = c.positionInParent().y
}

private fun setSelectedIndexIf(i: Int, state: MutableState<Int?>, z: Boolean) {
    // z decides between i and null; for example, (3, state, false) clears the state.
    state.value = if (z) i else null
}

/** Snapshots the current paragraphs for undo, then replaces paragraph [i] with [v]. */
private fun commitParagraphEdit(
    stack: UndoStack,
    i: Int,
    paragraphsState: MutableState<List<String>>,
    selectedState: MutableState<Int?>,
    onParagraphsChange: (List<String>) -> Unit,
    v: String,
) {
    // Takes the snapshot before the list is copied, so the stack receives the paragraphs as they
    // were before the edit. It records the selected index, or i when none is selected, together
    // with the current time.
    stack.snapshot(paragraphsOf(paragraphsState), readIndex(selectedState) ?: i, System.currentTimeMillis())
    val mutable = paragraphsOf(paragraphsState).toMutableList()
    // i must be a valid index, or the set throws IndexOutOfBoundsException.
    mutable[i] = v
    commit(onParagraphsChange, paragraphsState, mutable)
}

/** Bumps the counter so each measurement produces a distinct value. */
private fun updateMeasuredLine(
    i: Int,
    counterState: MutableIntState,
    measuredLineState: MutableState<Triple<Int, Float, Int>>,
    f: Float,
) {
    // The counter is bumped before it is read, so the triple carries the new value: a counter of 4
    // gives Triple(i, f, 5).
    counterState.intValue = readIntAt(counterState) + 1
    measuredLineState.value = Triple(i, f, readIntAt(counterState))
}

private fun splitParagraph(
    i: Int,
    stack: UndoStack,
    paragraphsState: MutableState<List<String>>,
    selectedState: MutableState<Int?>,
    onParagraphsChange: (List<String>) -> Unit,
    focusIndexState: MutableState<Int?>,
    caretState: MutableState<Triple<Int, Int, Int>?>,
    head: String,
    tail: String,
) {
    // i becomes splitAt's paragraph, and focusIndexState is the state that receives the caret
    // placement.
    splitAt(stack, paragraphsState, selectedState, onParagraphsChange, focusIndexState, caretState, i, head, tail)
}

private fun deleteParagraph(
    i: Int,
    stack: UndoStack,
    paragraphsState: MutableState<List<String>>,
    selectedState: MutableState<Int?>,
    onParagraphsChange: (List<String>) -> Unit,
    focusIndexState: MutableState<Int?>,
    caretState: MutableState<Triple<Int, Int, Int>?>,
) {
    // i becomes the paragraph to delete, and focusIndexState receives the caret placement.
    deleteParagraphAt(stack, paragraphsState, selectedState, onParagraphsChange, focusIndexState, caretState, i)
}

private fun undoAction(
    stack: UndoStack,
    toast: (String) -> Unit,
    paragraphsState: MutableState<List<String>>,
    selectedState: MutableState<Int?>,
    onParagraphsChange: (List<String>) -> Unit,
    focusIndexState: MutableState<Int?>,
    caretState: MutableState<Triple<Int, Int, Int>?>,
) {
    // undoAction and undoFromPanel call undo with identical arguments.
    undo(stack, toast, paragraphsState, selectedState, onParagraphsChange, focusIndexState, caretState)
}

private fun redoAction(
    stack: UndoStack,
    toast: (String) -> Unit,
    paragraphsState: MutableState<List<String>>,
    selectedState: MutableState<Int?>,
    onParagraphsChange: (List<String>) -> Unit,
    focusIndexState: MutableState<Int?>,
    caretState: MutableState<Triple<Int, Int, Int>?>,
) {
    // redoAction and redoFromPanel call redo with identical arguments.
    redo(stack, toast, paragraphsState, selectedState, onParagraphsChange, focusIndexState, caretState)
}

private fun undoFromPanel(
    stack: UndoStack,
    toast: (String) -> Unit,
    paragraphsState: MutableState<List<String>>,
    selectedState: MutableState<Int?>,
    onParagraphsChange: (List<String>) -> Unit,
    focusIndexState: MutableState<Int?>,
    caretState: MutableState<Triple<Int, Int, Int>?>,
) {
    undo(stack, toast, paragraphsState, selectedState, onParagraphsChange, focusIndexState, caretState)
}

private fun redoFromPanel(
    stack: UndoStack,
    toast: (String) -> Unit,
    paragraphsState: MutableState<List<String>>,
    selectedState: MutableState<Int?>,
    onParagraphsChange: (List<String>) -> Unit,
    focusIndexState: MutableState<Int?>,
    caretState: MutableState<Triple<Int, Int, Int>?>,
) {
    redo(stack, toast, paragraphsState, selectedState, onParagraphsChange, focusIndexState, caretState)
}

/** Copies the title and non-blank paragraphs, each indented, and reports the non-whitespace character count. */
internal fun copyParagraphs(toast: (String) -> Unit, clipboard: ClipboardManager, title: String, paragraphsState: MutableState<List<String>>) {
    // Blank paragraphs are dropped and the rest are trimmed, then each is indented with two
    // ideographic spaces and put on its own line after the title.
    val text = StringBuilder().apply {
        append(title).append("\n\n")
        paragraphsOf(paragraphsState)
            .filter { paragraph -> paragraph.isNotBlank() }
            .forEach { paragraph -> append("　　").append(paragraph.trim()).append("\n") }
    }.toString()
    // Whitespace is not counted, including the indent and the newlines, but the title is. Title
    // "T" with paragraphs " ab " and a blank one gives the title, a blank line and an indented
    // "ab", for a count of 3.
    val copied = text.count { !it.isWhitespace() }

    // At zero the clipboard is left untouched. A non-blank title alone is enough for a copy to
    // happen.
    if (copied == 0) {
        toast("这一章还是空的，没东西可复制")
    } else {
        clipboard.setText(AnnotatedString(text))
        toast("已复制 ${copied} 字到剪贴板")
    }
}

private fun showMenu(visible: MutableState<Boolean>) {
    visible.value = true
}

private fun draftOf(state: MutableState<String>): String = state.value

private fun dismissPanel(it: MutableState<Boolean>) {
    it.value = false
}

@Composable
private fun draftEditorBlock(state: MutableState<String>) {
    Column {
        Text(
            text = "写一句先存下来 —— 它会直接进灵感箱，之后再决定归到哪部作品（所以现在先记成「未归属」）。",
            color = InkFaint,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
        Spacer(Modifier.height(12.dp))
        // The field writes each keystroke straight into state, which confirmAction later reads.
        OutlinedTextField(
            draftOf(state),
            onValueChange = { state.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("语音 / 一句灵感") },
        )
    }
}

@Composable
private fun confirmButton(toast: (String) -> Unit, onSaveToInspiration: (String) -> Unit, it: MutableState<Boolean>, draft: MutableState<String>) {
    TextButton(onClick = {
        confirmAction(toast, onSaveToInspiration, draft, it)
    }) { Text("存进灵感箱") }
}

private fun confirmAction(toast: (String) -> Unit, onSaveToInspiration: (String) -> Unit, draft: MutableState<String>, visible: MutableState<Boolean>) {
    // A blank draft only shows a toast and the dialog stays open. Otherwise the untrimmed draft is
    // handed on and the dialog closes, while the draft state keeps its text.
    if (draftOf(draft).isBlank()) {
        toast("写一句再存")
    } else {
        onSaveToInspiration(draftOf(draft))
        visible.value = false
    }
}

@Composable
private fun cancelButton(it: MutableState<Boolean>) {
    TextButton(onClick = {
        cancelAction(it)
    }) { Text("取消") }
}

private fun cancelAction(it: MutableState<Boolean>) {
    // Closes the dialog without touching the draft state.
    it.value = false
}

private fun dismissMenu(visible: MutableState<Boolean>) {
    // Like dismissPanel and cancelAction, this and dismissConfirm only set the flag to false.
    visible.value = false
}

private fun dismissConfirm(visible: MutableState<Boolean>) {
    visible.value = false
}
