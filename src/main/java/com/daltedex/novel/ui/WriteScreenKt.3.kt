package com.daltedex.novel.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.daltedex.novel.ui.theme.editorInkFaint

/**
 * Only ever shows the panel; hiding is done elsewhere.
 */
internal fun showPanel(visible: MutableState<Boolean>) {
    visible.value = true
}

internal fun onFindQueryChange(
    findQuery: MutableState<String>,
    text: MutableState<String>,
    matches: MutableState<List<Triple<Int, Int, Int>>>,
    findCur: MutableIntState,
    selection: MutableState<Int?>,
    scrollTarget: MutableState<Int?>,
    query: String,
) {
    // Every edit to the query recomputes the matches and can move the selection and scroll target,
    // not just the stored text.
    refreshFind(findQuery, text, matches, findCur, selection, scrollTarget, query)
}

// Find field decoration: a faint hint while the query is empty.
@Composable
internal fun FindFieldDecoration(findQuery: MutableState<String>, inner: @Composable () -> Unit) {
    Box {
        if (findQuery.value.isEmpty()) {
            Text("\u5728\u672c\u7ae0\u91cc\u627e\u2026", color = editorInkFaint, fontSize = 13.5.sp)
        }
        // Drawn after the hint, so the field's own content sits on top of it in the Box.
        inner()
    }
}

internal fun findPrevious(
    matches: MutableState<List<Triple<Int, Int, Int>>>,
    findCur: MutableIntState,
    text: MutableState<String>,
    selection: MutableState<Int?>,
    scrollTarget: MutableState<Int?>,
) {
    // Steps one match back; findNext passes 1 to the same stepFind.
    stepFind(matches, findCur, text, selection, scrollTarget, -1)
}

internal fun findNext(
    matches: MutableState<List<Triple<Int, Int, Int>>>,
    findCur: MutableIntState,
    text: MutableState<String>,
    selection: MutableState<Int?>,
    scrollTarget: MutableState<Int?>,
) {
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
    findVisible.value = false
    // Clearing both the query and the matches means the bar reopens empty, with no stale
    // highlights.
    findQuery.value = ""
    matches.value = emptyList()
    // With no saved position, the selection falls back to offset 0 rather than staying where the
    // last match left it.
    selection.value = savedSelection.value ?: 0
}

internal fun onReplacementChange(replacement: MutableState<String>, text: String) {
    replacement.value = text
}

// Replace field decoration: a faint hint while the replacement is empty.
@Composable
internal fun ReplaceFieldDecoration(replacement: MutableState<String>, inner: @Composable () -> Unit) {
    Box {
        if (replacement.value.isEmpty()) {
            Text("\u6362\u6210\u2026", color = editorInkFaint, fontSize = 13.5.sp)
        }
        inner()
    }
}

internal fun replaceAllMatches(
    undoStack: UndoStack,
    onTextChange: (String) -> Unit,
    text: MutableState<String>,
    findQuery: MutableState<String>,
    replacement: MutableState<String>,
    matches: MutableState<List<Triple<Int, Int, Int>>>,
    selection: MutableState<Int?>,
    onChanged: (String) -> Unit,
    findCur: MutableIntState,
    savedSelection: MutableState<Int?>,
    scrollTarget: MutableState<Int?>,
) {
    replaceAll(
        undoStack, onTextChange, text, findQuery, replacement, matches, selection, onChanged, findCur,
        savedSelection, scrollTarget,
    )
}
