package com.daltedex.novel.ui

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.daltedex.novel.data.AiRelay
import com.daltedex.novel.data.BackupVault
import com.daltedex.novel.data.Book
import com.daltedex.novel.data.ExportScope
import com.daltedex.novel.data.InspItem
import com.daltedex.novel.data.ReadingPrefs
import com.daltedex.novel.data.Session
import com.daltedex.novel.data.SnapshotStore
import com.daltedex.novel.data.TextKey
import com.daltedex.novel.data.TrashItem
import com.daltedex.novel.data.fileLabel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Navigation helpers for AppNav: state readers and writers, the book, chat and export
// actions, and the composables for the create-book dialog.
private fun inputValue(state: MutableState<String>): String = state.value

private fun setInputText(state: MutableState<String>, v: String) {
    state.value = v
}

private fun booksOf(s: State<List<Book>>): List<Book> = s.value

private fun trashOf(s: State<List<TrashItem>>): List<TrashItem> = s.value

private fun inspOf(s: State<List<InspItem>>): List<InspItem> = s.value

private fun flagOf(s: State<Boolean>): Boolean = s.value

private fun prefsOf(s: State<ReadingPrefs>): ReadingPrefs = s.value

private fun intOf(s: State<Int>): Int = s.value

private fun aiRelayOf(s: State<AiRelay>): AiRelay = s.value

private fun updateStateOf(s: State<UpdateState>): UpdateState = s.value

private fun lastLocationOf(s: State<LastLocation>): LastLocation = s.value

private fun stringOf(s: State<String?>): String? = s.value

private fun backStackEntryOf(s: State<NavBackStackEntry?>): NavBackStackEntry? = s.value

/** 先收起右层，再展开左层。 */
private fun openLeft(work: WorkLayerState, scope: kotlinx.coroutines.CoroutineScope) {
    // Both settles run in one coroutine, so the left layer only starts opening after
    // settleRight(0f) returns; the two layers are never driven open at the same time from here.
    scope.launch {
        work.settleRight(0f)
        work.settleLeft(1f)
    }
}

private fun setSessionId(state: MutableState<String?>, v: String?) {
    state.value = v
}

private fun setTitleValue(state: MutableState<String?>, v: String?) {
    state.value = v
}

private fun intPassA(v: Int): Int = v

private fun intPassB(v: Int): Int = v

private fun setSnapshots(state: MutableState<List<SnapshotStore.Meta>>, v: List<SnapshotStore.Meta>) {
    state.value = v
}

/** 保存备份加密设置，返回上一页并提示。 */
private fun onBackupSecretChosen(
    model: AppViewModel,
    backstackController: NavHostController,
    sayState: MutableState<String?>,
    secret: BackupVault.Secret,
) {
    // The secret is saved before leaving the page, so the previous screen sees the new setting.
    model.writeBackupSecret(secret)
    backstackController.popBackStack()
    say(sayState, when (secret.mode) {
        BackupVault.Mode.NONE -> "备份加密已关闭"
        BackupVault.Mode.QA -> "已设置：导出备份将用「问题 + 答案」加密"
        BackupVault.Mode.PASSWORD -> "已设置：导出备份将用自定义密码加密"
    })
}

/** 跳独立写作页。 */
private fun openWriter(controller: NavHostController, book: Book, key: TextKey) {
    controller.navigate(Routes.write(book.id, key))
}

/** 切换送入 AI + 提示。 */
private fun toggleSentAndSay(model: AppViewModel, book: Book, sayState: MutableState<String?>, key: TextKey) {
    model.toggleSent(book.id, key)
    // The count comes from the Book passed in, not from a fresh read after toggleSent.
    say(sayState, "已送入 AI ${book.sentCount} 段")
}

/** 新建文档 → 建成则跳写作页。 */
private fun addDocAndOpen(model: AppViewModel, book: Book, controller: NavHostController, title: String) {
    val id = model.addDoc(book.id, title = title)
    // Navigation happens only when addDoc returns an id; on null the user stays on the current
    // page.
    if (id != null) controller.navigate(Routes.write(book.id, TextKey.Doc(id)))
}

/** 新建章节 → 建成则跳写作页。 */
private fun addChapterAndOpen(model: AppViewModel, book: Book, controller: NavHostController) {
    val id = model.addChapter(book.id)
    // As with docs, navigation happens only if a chapter was actually created.
    if (id != null) controller.navigate(Routes.write(book.id, TextKey.Chapter(id)))
}

/** 灵感箱「转进目录」→ 落在当前作品，并提示结果。 */
private fun moveInspToCatalog(
    model: AppViewModel,
    book: Book,
    sayState: MutableState<String?>,
    id: String,
) {
    // A false result means the item was no longer in the inspiration box. The book is left
    // unchanged and only a notice is shown.
    if (model.inspIntoCatalog(id, book.id)) {
        say(sayState, "已从灵感箱转来 · 落在《${book.name}》的目录里")
    } else {
        say(sayState, "这条灵感已经不在箱子里了")
    }
}

/** 导出单章 / 单文档：文件名为「书名-章节或文档名」。 */
private fun exportChapterOrDoc(
    book: Book,
    exportCtl: BackupActions,
    model: AppViewModel,
    key: TextKey,
) {
    // Chapter lookup wins over doc lookup. If the key matches neither, the label is empty and the
    // file stem ends in a bare hyphen, e.g. "BookName-".
    val label = book.chapterOrNull(key)?.let { fileLabel(it, book.chapterOrder(it.id)) }
        ?: book.docOrNull(key)?.display
        ?: ""
    exportCtl.export(
        ExportRequest(
            fileStem = "${book.name}-$label",
            scopes = listOf(ExportScope.MANUSCRIPT),
        ) { _, format ->
            model.exportItem(book.id, key, format) ?: ""
        },
    )
}

/** 会话：新建 + 建成则打开。 */
private fun newSessionAndOpen(
    model: AppViewModel,
    book: Book,
    scope: CoroutineScope,
    sayState: MutableState<String?>,
    work: WorkLayerState,
    chatDialogOpenState: MutableState<Boolean>,
) {
    val newId = model.newSession(book.id)
    // A null id means no session was created, so no chat is opened.
    if (newId != null) {
        openChat(model, scope, sayState, work, chatDialogOpenState, book, newId)
    }
}

/** 会话：打开已有会话。 */
private fun openSessionChat(
    book: Book,
    model: AppViewModel,
    scope: CoroutineScope,
    sayState: MutableState<String?>,
    work: WorkLayerState,
    chatDialogOpenState: MutableState<Boolean>,
    sid: String,
) {
    openChat(model, scope, sayState, work, chatDialogOpenState, book, sid)
}

/** 会话：改名。 */
private fun renameBookSession(model: AppViewModel, book: Book, sid: String, title: String) {
    model.renameSession(book.id, sid, title)
}

/** 会话：删除（落到回收站），并提示结果。 */
private fun removeSessionAndSay(model: AppViewModel, book: Book, sayState: MutableState<String?>, sid: String) {
    val title = model.removeSession(book.id, sid)
    // removeSession returns the removed session's title, or null when the session no longer
    // exists.
    say(sayState, if (title != null) "「$title」已落到回收站" else "没删掉 —— 这场会话不在了")
}

/** 不指定会话直接打开对话。 */
private fun openChatWithoutSession(
    book: Book,
    model: AppViewModel,
    scope: CoroutineScope,
    sayState: MutableState<String?>,
    work: WorkLayerState,
    chatDialogOpenState: MutableState<Boolean>,
) {
    openChat(model, scope, sayState, work, chatDialogOpenState, book)
}

private fun collapseRightLayer(scope: CoroutineScope, work: WorkLayerState) {
    scope.launch { work.settleRight(0f) }
}

private fun hideActionSheet(actionSheetOpen: MutableState<Boolean>) {
    setActionSheetOpen(actionSheetOpen, false)
}

private fun hideActionSheetFromMenu(actionSheetOpen: MutableState<Boolean>) {
    setActionSheetOpen(actionSheetOpen, false)
}

private fun hideActionSheetAndLaunch(scope: CoroutineScope, actionSheetOpen: MutableState<Boolean>, work: WorkLayerState) {
    setActionSheetOpen(actionSheetOpen, false)
    // The sheet is closed synchronously, then the right layer is expanded in a coroutine.
    scope.launch { work.settleRight(1f) }
}

/** 有当前会话时切换其 Agent。 */
private fun setSessionAgentIfPresent(session: Session?, model: AppViewModel, book: Book, index: Int) {
    // Without a current session this is a no-op, and the agent index is not stored anywhere.
    if (session != null) model.setSessionAgent(book.id, session.id, index)
}

/** 新建会话 + 建成则打开。 */
private fun newSessionAndOpenFromMenu(
    model: AppViewModel,
    book: Book,
    scope: CoroutineScope,
    sayState: MutableState<String?>,
    work: WorkLayerState,
    chatDialogOpenState: MutableState<Boolean>,
) {
    val newId = model.newSession(book.id)
    if (newId != null) {
        openChat(model, scope, sayState, work, chatDialogOpenState, book, newId)
    }
}

/** 发送一条消息：没有当前会话就先新建一个并记为当前会话。 */
private fun sendMessage(model: AppViewModel, book: Book, sessionIdState: MutableState<String?>, text: String) {
    // The stored current session is reused; a new session is created only when none is set.
    val sid = currentSessionId(sessionIdState) ?: model.newSession(book.id)
    // If newSession also returns null, the message is dropped and the stored session id stays
    // unchanged.
    if (sid != null) {
        // Storing the id before appending makes later sends reuse this session instead of creating
        // another.
        setSessionId(sessionIdState, sid)
        model.appendMessage(book.id, sid, text)
    }
}

private fun applyPrefs(model: AppViewModel, prefs: ReadingPrefs) = model.setPrefs(prefs)

private fun hideChatDialog(chatDialogOpenState: MutableState<Boolean>) {
    setChatDialogOpen(chatDialogOpenState, false)
}

private fun closeChatDialog(chatDialogOpenState: MutableState<Boolean>) {
    setChatDialogOpen(chatDialogOpenState, false)
}

private fun dismissCreateDialog(createDialogOpenState: MutableState<Boolean>) {
    setCreateDialogOpen(createDialogOpenState, false)
}

// ---------------------------------------------------------------------------
// 新建作品对话框：书名输入 / 创建 / 取消
// ---------------------------------------------------------------------------

@Composable
private fun BookNameField(inputState: MutableState<String>) {
    val text = inputValue(inputState)
    OutlinedTextField(
        value = text,
        onValueChange = { setInputText(inputState, it) },
        label = { Text("书名") },
        singleLine = true,
    )
}

@Composable
private fun AddBookButton(
    model: AppViewModel,
    controller: NavHostController,
    inputState: MutableState<String>,
    createDialogOpenState: MutableState<Boolean>,
) {
    TextButton(
        onClick = {
            val name = inputValue(inputState)
            val id = model.addBook(name)
            setCreateDialogOpen(createDialogOpenState, false)
            controller.navigate(Routes.detail(id))
        },
    ) { Text("创建") }
}

@Composable
private fun DismissCreateButton(createDialogOpenState: MutableState<Boolean>) {
    TextButton(onClick = { setCreateDialogOpen(createDialogOpenState, false) }) {
        Text("取消")
    }
}
