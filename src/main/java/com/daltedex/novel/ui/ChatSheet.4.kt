package com.daltedex.novel.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.daltedex.novel.ui.theme.GlassSurface
import com.daltedex.novel.ui.theme.paperCard

// Click handlers, the answer callback and the composable body of the chat sheet.
// Declared elsewhere in the ChatSheet code and used here:
//   private fun startVoice(ctx: Context, launcher: ActivityResultLauncher<Intent>, onNotify: (String) -> Unit)
//   @Composable fun BoxScope.sheetContent(agents: List<String>, current: Int, bookAuthor: String, panelOpen: MutableState<Boolean>)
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
  paragraphs: List<String>,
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
internal fun chatSheetBody(
  agents: List<String>,
  current: Int,
  bookAuthor: String,
  panelOpen: MutableState<Boolean>,
) {
  GlassSurface(
    shape = RoundedCornerShape(18.dp),
    style = paperCard,
  ) {
    sheetContent(
      agents = agents,
      current = current,
      bookAuthor = bookAuthor,
      panelOpen = panelOpen,
    )
  }
}
