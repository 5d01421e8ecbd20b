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

private fun paragraphsOf(s: MutableState<List<String>>): List<String> = s.value

private fun paragraphsNow(s: MutableState<List<String>>): List<String> = s.value

private fun readFlag(s: MutableState<Boolean>): Boolean = s.value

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

private fun readFindQuery(s: MutableState<String>): String = s.value

private fun readMatches(s: MutableState<List<Triple<Int, Int, Int>>>): List<Triple<Int, Int, Int>> = s.value

private fun readMatchIndex(s: MutableIntState): Int = s.intValue

private fun readReplaceText(s: MutableState<String>): String = s.value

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
    // Reads the drag position before clearing it, so the animation starts where the finger let go
    // rather than jumping back to the last animated value.
    val from = pullNow(pullAnim, dragPull)
    dragPull.value = null
    // Snapping first lets animateTo start from that position; the easing is Motion.standard when
    // opening further and Motion.exit when closing.
    pullAnim.snapTo(from)
    pullAnim.animateTo(
        target = target,
        animationSpec = tween(
            220,
            easing = if (target > from) Motion.standard else Motion.exit,
        ),
    )
    // Anything past the halfway point counts as open.
    toolsOpen.value = target > 0.5f
}

private fun toolsGesture(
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
        val flickPx = GestureSpec.flickDistance.toPx()
        awaitEachGesture {
            toolsGestureBody(
                slop = slop,
                tapToggles = tapToggles,
                scope = scope,
                flickPx = flickPx,
                panelPx = panelPx,
                haptic = haptic,
                pullAnim = pullAnim,
                dragPull = dragPull,
                toolsOpen = toolsOpen,
            )
        }
    }

private fun readDragPull(s: MutableState<Float?>): Float? = s.value

// The live drag position wins over the animated value while a drag is in progress.
internal fun pullNow(pullAnim: Animatable<Float, AnimationVector1D>, dragPull: MutableState<Float?>): Float =
    dragPull.value ?: pullAnim.value

internal fun dragTo(dragPull: MutableState<Float?>, f: Float) {
    // The pull is kept in the range 0 to 1.
    dragPull.value = f.coerceIn(0f, 1f)
}

private fun noopBoolean(value: Boolean) {}

private fun noopUnit() {}

private fun ignoreReadingPrefs(value: ReadingPrefs) {}

private fun ignoreAppearancePrefs(value: AppearancePrefs) {}

private fun commit(onCommit: (List<String>) -> Unit, bodyParas: MutableState<List<String>>, next: List<String>) {
    bodyParas.value = next
    onCommit(next)
}

private fun entryNow(bodyParas: MutableState<List<String>>, cursor: MutableState<Int?>): UndoStack.Entry =
    UndoStack.Entry(bodyParas.value.toList(), cursor.value ?: 0)

private fun placeCursor(
    bodyParas: MutableState<List<String>>,
    cursor: MutableState<Int?>,
    selection: MutableState<Triple<Int, Int, Int>>,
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

private fun selectRange(
    bodyParas: MutableState<List<String>>,
    cursor: MutableState<Int?>,
    selection: MutableState<Triple<Int, Int, Int>>,
    para: Int,
    from: Int,
    to: Int,
) {
    val lines = bodyParas.value
    val safeLine = para.coerceIn(0, (lines.size - 1).coerceAtLeast(0))
    val len = lines.getOrNull(safeLine)?.length ?: 0
    val safeFrom = from.coerceIn(0, len)
    // The end is never before the start, so a reversed range collapses to an empty selection at
    // from.
    val safeTo = to.coerceIn(safeFrom, len)
    cursor.value = safeLine
    selection.value = Triple(safeLine, safeFrom, safeTo)
}

private fun refreshFind(
    findQuery: MutableState<String>,
    bodyParas: MutableState<List<String>>,
    matches: MutableState<List<Triple<Int, Int, Int>>>,
    matchIndex: MutableIntState,
    cursor: MutableState<Int?>,
    selection: MutableState<Triple<Int, Int, Int>>,
    query: String,
) {
    findQuery.value = query
    // The search trims the query and ignores case, but findQuery keeps the raw text.
    val needle = query.trim()
    val found = if (needle.isEmpty()) emptyList() else buildList {
        bodyParas.value.forEachIndexed { line, text ->
            var from = 0
            // Matches never overlap: searching "aa" in "aaa" finds only the one at 0, because the
            // next search starts after the whole match.
            while (from <= text.length - needle.length) {
                val at = text.indexOf(needle, from, ignoreCase = true)
                if (at < 0) break
                add(Triple(line, at, at + needle.length))
                from = at + needle.length.coerceAtLeast(1)
            }
        }
    }
    matches.value = found
    // Each new search restarts at the first match and selects it.
    matchIndex.intValue = 0
    found.firstOrNull()?.let { m -> selectRange(bodyParas, cursor, selection, m.first, m.second, m.third) }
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
    findCursor: MutableState<Int?>,
    selection: MutableState<Triple<Int, Int, Int>>,
) {
    val needle = findQuery.value.trim()
    if (needle.isEmpty() || matches.value.isEmpty()) return
    // The count comes from the matches list before any replacement is made.
    val replaced = matches.value.size
    // The snapshot is taken before commit, so undo restores the text as it was before the
    // replacement.
    undo.snapshotNow(bodyParas.value, cursor.value ?: 0)
    // Escaping makes the query match literally, and escapeReplacement keeps characters such as "$"
    // in the replacement from being read as group references.
    val find = Regex(Regex.escape(needle), RegexOption.IGNORE_CASE)
    val repl = Regex.escapeReplacement(replaceText.value)
    val next = bodyParas.value.map { if (it.contains(needle, ignoreCase = true)) find.replace(it, repl) else it }
    commit(onCommit, bodyParas, next)
    // Searching again with the same needle updates the match list after replacing.
    refreshFind(findQuery, bodyParas, matches, matchIndex, findCursor, selection, needle)
    onToast("已替换 $replaced 处")
}

private fun stepFind(
    matches: MutableState<List<Triple<Int, Int, Int>>>,
    matchIndex: MutableIntState,
    bodyParas: MutableState<List<String>>,
    cursor: MutableState<Int?>,
    selection: MutableState<Triple<Int, Int, Int>>,
    dir: Int,
) {
    if (matches.value.isEmpty()) return
    val size = matches.value.size
    // Wraps around in both directions.
    matchIndex.intValue = ((matchIndex.intValue + dir) % size + size) % size
    matches.value.getOrNull(matchIndex.intValue)?.let { m -> selectRange(bodyParas, cursor, selection, m.first, m.second, m.third) }
}

private fun splitAt(
    undo: UndoStack,
    bodyParas: MutableState<List<String>>,
    cursor: MutableState<Int?>,
    onCommit: (List<String>) -> Unit,
    dirty: MutableState<Int?>,
    selection: MutableState<Triple<Int, Int, Int>>,
    paragraph: Int,
    head: String,
    tail: String,
) {
    undo.snapshotNow(bodyParas.value, cursor.value ?: paragraph)
    val parts = tail.split('\n')
    val next = bodyParas.value.toMutableList()
    next[paragraph] = head
    next.addAll(paragraph + 1, parts)
    commit(onCommit, bodyParas, next)
    placeCursor(bodyParas, dirty, selection, paragraph + parts.size, parts.lastOrNull()?.length ?: 0)
}

private fun deleteParagraphAt(
    undo: UndoStack,
    bodyParas: MutableState<List<String>>,
    cursor: MutableState<Int?>,
    onCommit: (List<String>) -> Unit,
    dirty: MutableState<Int?>,
    selection: MutableState<Triple<Int, Int, Int>>,
    paragraph: Int,
) {
    // The last remaining paragraph is never deleted.
    if (bodyParas.value.size <= 1) return
    undo.snapshotNow(bodyParas.value, cursor.value ?: paragraph)
    val next = bodyParas.value.toMutableList()
    next.removeAt(paragraph)
    commit(onCommit, bodyParas, next)
    // The caret moves to the end of the previous paragraph, or to the new first paragraph when
    // paragraph 0 was removed.
    val line = (paragraph - 1).coerceAtLeast(0)
    placeCursor(bodyParas, dirty, selection, line, next.getOrNull(line)?.length ?: 0)
}

private fun undo(
    undo: UndoStack,
    onToast: (String) -> Unit,
    bodyParas: MutableState<List<String>>,
    cursor: MutableState<Int?>,
    onCommit: (List<String>) -> Unit,
    dirty: MutableState<Int?>,
    selection: MutableState<Triple<Int, Int, Int>>,
) {
    // The current state is handed to the stack along with the undo request; null means there is
    // nothing to undo.
    val prev = undo.undo(entryNow(bodyParas, cursor))
    if (prev == null) {
        onToast("没有可撤销的改动")
        return
    }
    commit(onCommit, bodyParas, prev.paras)
    // A null column puts the caret at the end of the restored focus paragraph.
    placeCursor(bodyParas, dirty, selection, prev.focus, null)
    onToast("已撤销")
}

private fun redo(
    undo: UndoStack,
    onToast: (String) -> Unit,
    bodyParas: MutableState<List<String>>,
    cursor: MutableState<Int?>,
    onCommit: (List<String>) -> Unit,
    dirty: MutableState<Int?>,
    selection: MutableState<Triple<Int, Int, Int>>,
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
