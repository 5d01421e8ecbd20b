package com.daltedex.novel.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.ui.theme.InkFaint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Records the top offset of item [i] within its parent. */
private fun MutableMap<Int, Float>.recordLineOffset(i: Int, c: LayoutCoordinates) {
    // A later measurement for the same index overwrites the earlier offset.
    this[i] = c.positionInParent().y
}

private fun setSelectedIndexIf(i: Int, state: MutableState<Int?>, z: Boolean) {
    // A false flag clears the selection instead of leaving the previous index selected.
    setSelectedIndex(state, if (z) i else null)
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
    // The snapshot is taken before the list changes, so undo restores the pre-edit paragraphs.
    // With nothing selected, paragraph i is stored as the selection.
    stack.snapshot(paragraphsOf(paragraphsState), selectedIndexOf(selectedState) ?: i, System.currentTimeMillis())
    // This edits a fresh copy rather than the list in state, so the list the snapshot holds is
    // never altered. i must be a valid index, or the assignment throws.
    val mutable = paragraphsOf(paragraphsState).toMutableList()
    mutable[i] = v
    commitParagraphs(onParagraphsChange, paragraphsState, mutable)
}

/** Bumps the counter so each measurement produces a distinct value. */
private fun updateMeasuredLine(
    i: Int,
    counterState: MutableIntState,
    measuredLineState: MutableState<Triple<Int, Float, Int>>,
    f: Float,
) {
    // The counter is read back after the increment, so the triple carries the new count.
    // Re-measuring the same line at the same offset still yields an unequal value.
    setLineCounter(counterState, lineCounter(counterState) + 1)
    setMeasuredLine(measuredLineState, Triple(i, f, lineCounter(counterState)))
}

private fun splitParagraph(
    i: Int,
    stack: UndoStack,
    paragraphsState: MutableState<List<String>>,
    selectedState: MutableState<Int?>,
    onParagraphsChange: (List<String>) -> Unit,
    focusIndexState: MutableState<Int?>,
    caretState: MutableState<Int?>,
    head: String,
    tail: String,
) {
    splitAtCursor(stack, paragraphsState, selectedState, onParagraphsChange, focusIndexState, caretState, i, head, tail)
}

private fun deleteParagraph(
    i: Int,
    stack: UndoStack,
    paragraphsState: MutableState<List<String>>,
    selectedState: MutableState<Int?>,
    onParagraphsChange: (List<String>) -> Unit,
    focusIndexState: MutableState<Int?>,
    caretState: MutableState<Int?>,
) {
    deleteParagraphAt(stack, paragraphsState, selectedState, onParagraphsChange, focusIndexState, caretState, i)
}

private fun undoAction(
    stack: UndoStack,
    toast: (String) -> Unit,
    paragraphsState: MutableState<List<String>>,
    selectedState: MutableState<Int?>,
    onParagraphsChange: (List<String>) -> Unit,
    focusIndexState: MutableState<Int?>,
    caretState: MutableState<Int?>,
) {
    undoEdit(stack, toast, paragraphsState, selectedState, onParagraphsChange, focusIndexState, caretState)
}

private fun redoAction(
    stack: UndoStack,
    toast: (String) -> Unit,
    paragraphsState: MutableState<List<String>>,
    selectedState: MutableState<Int?>,
    onParagraphsChange: (List<String>) -> Unit,
    focusIndexState: MutableState<Int?>,
    caretState: MutableState<Int?>,
) {
    redoEdit(stack, toast, paragraphsState, selectedState, onParagraphsChange, focusIndexState, caretState)
}

private fun flashEditor(scope: CoroutineScope, flash: Animatable<Float, *>, it: MutableState<Boolean>, visible: MutableState<Boolean>) {
    scope.launch { editorPulse(flash, it, visible) }
}

private fun showPanel(visible: MutableState<Boolean>) {
    setPanelVisible(visible, true)
}

private fun undoFromPanel(
    stack: UndoStack,
    toast: (String) -> Unit,
    paragraphsState: MutableState<List<String>>,
    selectedState: MutableState<Int?>,
    onParagraphsChange: (List<String>) -> Unit,
    focusIndexState: MutableState<Int?>,
    caretState: MutableState<Int?>,
) {
    undoEdit(stack, toast, paragraphsState, selectedState, onParagraphsChange, focusIndexState, caretState)
}

private fun redoFromPanel(
    stack: UndoStack,
    toast: (String) -> Unit,
    paragraphsState: MutableState<List<String>>,
    selectedState: MutableState<Int?>,
    onParagraphsChange: (List<String>) -> Unit,
    focusIndexState: MutableState<Int?>,
    caretState: MutableState<Int?>,
) {
    redoEdit(stack, toast, paragraphsState, selectedState, onParagraphsChange, focusIndexState, caretState)
}

private fun showEditAndPulse(scope: CoroutineScope, flash: Animatable<Float, *>, swungState: MutableState<Boolean>, visible: MutableState<Boolean>, editVisible: MutableState<Boolean>) {
    // launch returns at once, so the edit view becomes visible while the pulse is still running.
    scope.launch { editorPulseAfterEdit(flash, swungState, visible) }
    setEditVisible(editVisible, true)
}

/** Copies the title and non-blank paragraphs, each indented, and reports the non-whitespace character count. */
private fun copyParagraphs(toast: (String) -> Unit, clipboard: ClipboardManager, title: String, paragraphsState: MutableState<List<String>>) {
    val text = StringBuilder().apply {
        append(title).append("\n\n")
        paragraphsOf(paragraphsState)
            .filter { paragraph -> paragraph.isNotBlank() }
            .forEach { paragraph -> append("　　").append(paragraph.trim()).append("\n") }
    }.toString()
    // Full-width spaces count as whitespace, so indents and line breaks are excluded but the title
    // is included. The example above counts 4.
    val copied = text.count { !it.isWhitespace() }

    // This is zero only when the title and every paragraph are blank, and then the clipboard is
    // left unchanged.
    if (copied == 0) {
        toast("这一章还是空的，没东西可复制")
    } else {
        clipboard.setText(AnnotatedString(text))
        toast("已复制 ${copied} 字到剪贴板")
    }
}

private fun showMenu(visible: MutableState<Boolean>) {
    setMenuVisible(visible, true)
}

private fun draftOf(state: MutableState<String>): String = state.value

private fun dismissPanel(it: MutableState<Boolean>) {
    setPanelVisible(it, false)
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
        OutlinedTextField(
            draftOf(state),
            onValueChange = { setDraft(state, it) },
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
    // A blank draft keeps the panel open so the user can keep typing. A non-blank draft is saved
    // untrimmed.
    if (draftOf(draft).isBlank()) {
        toast("写一句再存")
    } else {
        onSaveToInspiration(draftOf(draft))
        // The panel is hidden only after the save callback has returned.
        setPanelVisible(visible, false)
    }
}

@Composable
private fun cancelButton(it: MutableState<Boolean>) {
    TextButton(onClick = {
        cancelAction(it)
    }) { Text("取消") }
}

private fun cancelAction(it: MutableState<Boolean>) {
    setPanelVisible(it, false)
}

private fun dismissMenu(visible: MutableState<Boolean>) {
    setMenuVisible(visible, false)
}

private fun launchPulse(scope: CoroutineScope, flash: Animatable<Float, *>, it: MutableState<Boolean>, visible: MutableState<Boolean>) {
    scope.launch { pulseButton(flash, it, visible) }
}

private fun dismissConfirm(visible: MutableState<Boolean>) {
    setConfirmVisible(visible, false)
}
