/*
 * Builds the app's navigation graph and its global overlays in Compose. AppNav collects the
 * view-model flows it needs and keeps a few MutableState holders of its own: the pending toast
 * text, the create-book and chat dialog flags, the picked session id and the new book name. It
 * wires each route's screen callbacks to view-model calls. The top-level private helpers take
 * those holders as parameters, so actions such as opening a chat, exporting an item or reporting a
 * result can be shared by panes, drawers and the chat sheet. Results flow one way: helpers write
 * text through say, and an effect in AppNav shows it as a Toast and clears it.
 */
package com.daltedex.novel.ui

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.daltedex.novel.data.AiRelay
import com.daltedex.novel.data.BackupVault
import com.daltedex.novel.data.Book
import com.daltedex.novel.data.EditorPaper
import com.daltedex.novel.data.ExportScope
import com.daltedex.novel.data.ImageStore
import com.daltedex.novel.data.InspItem
import com.daltedex.novel.data.ReadingPrefs
import com.daltedex.novel.data.Session
import com.daltedex.novel.data.SnapshotStore
import com.daltedex.novel.data.TextKey
import com.daltedex.novel.data.TrashItem
import com.daltedex.novel.data.agentById
import com.daltedex.novel.data.contextForAi
import com.daltedex.novel.data.encodeContextKey
import com.daltedex.novel.data.fileLabel
import com.daltedex.novel.data.renderAiContext
import com.daltedex.novel.data.resolveContext
import com.daltedex.novel.data.volumeLabel
import com.daltedex.novel.ui.theme.Scrim
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Navigation helpers for AppNav: state readers and writers, the book, chat and export
// actions, and the composables for the create-book dialog.
private fun inputValue(state: MutableState<String>): String = state.value

private fun setInputText(state: MutableState<String>, v: String) {
    state.value = v
}

/**
 * These readers and the setters around them only touch State.value. A read made while a composable
 * runs is still tracked by Compose, so going through them does not lose recomposition.
 */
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
    // Both settles run in one coroutine in this order. If settleRight suspends, the left layer
    // starts moving only after the right layer has finished.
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

/**
 * Replaces the whole list, so the Timeline screen recomposes with the freshly loaded snapshots
 * after each create, restore or delete.
 */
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
    // The secret is written before the pop, so the screen returned to reads the new value when it
    // composes again; Settings calls vm.backupSecret() directly while composing.
    model.writeBackupSecret(secret)
    backstackController.popBackStack()
    // The when is an expression over all three Mode values, so it must stay exhaustive: adding a
    // mode will not compile until it also gets a message here.
    say(sayState, when (secret.mode) {
        BackupVault.Mode.NONE -> "备份加密已关闭"
        BackupVault.Mode.QA -> "已设置：导出备份将用「问题 + 答案」加密"
        BackupVault.Mode.PASSWORD -> "已设置：导出备份将用自定义密码加密"
    })
}

/** 跳独立写作页。 */
private fun openWriter(controller: NavHostController, book: Book, key: TextKey) {
    // Every editor navigation in this file ends in Routes.write, and the WRITE destination decodes
    // bookId, textId and kind from it. The encoding there and the decoding in that route have to
    // agree.
    controller.navigate(Routes.write(book.id, key))
}

/** 切换送入 AI + 提示。 */
private fun toggleSentAndSay(model: AppViewModel, book: Book, sayState: MutableState<String?>, key: TextKey) {
    model.toggleSent(book.id, key)
    // The count is read again from the model after the toggle, because the book parameter is the
    // snapshot taken before it. If the book can no longer be found, the older count from that
    // snapshot is shown.
    say(sayState, "已送入 AI ${model.bookOrNull(book.id)?.sentCount ?: book.sentCount} 段")
}

/** 新建文档 → 建成则跳写作页。 */
private fun addDocAndOpen(model: AppViewModel, book: Book, controller: NavHostController, title: String) {
    // addDoc returns null when nothing was created; then there is no navigation and no message.
    val id = model.addDoc(book.id, title = title)
    if (id != null) controller.navigate(Routes.write(book.id, TextKey.Doc(id)))
}

/** 新建章节 → 建成则跳写作页。 */
private fun addChapterAndOpen(model: AppViewModel, book: Book, controller: NavHostController) {
    // Same contract as addDocAndOpen: a null chapter id means no navigation and no message.
    val id = model.addChapter(book.id)
    if (id != null) controller.navigate(Routes.write(book.id, TextKey.Chapter(id)))
}

/** 灵感箱「转进目录」→ 落在当前作品，并提示结果。 */
private fun moveInspToCatalog(
    model: AppViewModel,
    book: Book,
    sayState: MutableState<String?>,
    id: String,
) {
    // libIntoCatalog reports success as a Boolean. False is shown as the item no longer being in
    // the box, and the book name in the success text comes from the captured book.
    if (model.libIntoCatalog(id, book.id)) {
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
    // The label prefers the chapter's fileLabel, built from its position given by chapterOrder,
    // then the doc's display name, then an empty string. For a book named "Rain" and a key
    // matching neither, the base name becomes "Rain-".
    val label = book.chapterOrNull(key)?.let { it.fileLabel(book.chapterOrder(it.id)) }
        ?: book.docOrNull(key)?.display
        ?: ""
    // Only the MANUSCRIPT scope is offered. The builder ignores the scope argument and passes only
    // the chosen format to exportItem, turning a null result into empty content.
    exportCtl.export(
        ExportRequest(
            baseName = "${book.name}-$label",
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
    // newSession returns null when it could not create a session; then nothing opens and nothing
    // is said.
    val newId = model.newSession(book.id)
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
    // removeSession returns the removed session's title, or null when it did not find it. That
    // result alone picks which message is shown.
    val title = model.removeSession(book.id, sid)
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
    // With sid left as null, openChat skips its existence check and always resets the layers and
    // opens the dialog.
    openChat(model, scope, sayState, work, chatDialogOpenState, book)
}

private fun collapseRightLayer(scope: CoroutineScope, work: WorkLayerState) {
    // Only the right layer is settled closed; the left layer keeps its position.
    scope.launch { work.settleRight(0f) }
}

private fun hideActionSheet(actionSheetOpen: MutableState<Boolean>) {
    setActionSheetOpen(actionSheetOpen, false)
}

private fun hideActionSheetFromMenu(actionSheetOpen: MutableState<Boolean>) {
    setActionSheetOpen(actionSheetOpen, false)
}

/**
 * The WRITE route passes the chat dialog flag here as actionSheetOpen. From the chat sheet this
 * therefore hides the dialog, then settles the right layer fully open at 1f.
 */
private fun hideActionSheetAndLaunch(scope: CoroutineScope, actionSheetOpen: MutableState<Boolean>, work: WorkLayerState) {
    setActionSheetOpen(actionSheetOpen, false)
    scope.launch { work.settleRight(1f) }
}

/** 有当前会话时切换其 Agent。 */
private fun setSessionAgentIfPresent(session: Session?, model: AppViewModel, book: Book, index: Int) {
    // Without a current session the pick is ignored. The sheet's shown agent then falls back to
    // the global agentIndex.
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
    // Uses the picked id if there is one, otherwise creates a session. The new id is stored back
    // so later sends reuse it. If creation returns null, the text is dropped without a message. A
    // stored id is not checked for existence here.
    val sid = currentSessionId(sessionIdState) ?: model.newSession(book.id)
    if (sid != null) {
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
    // The field is controlled: each keystroke writes the shared newBookName holder, and
    // AddBookButton reads that holder when clicked.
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
    // The typed name goes to addBook unchanged, empty included, and the returned id is used
    // directly in the detail route. The dialog flag is cleared before navigating, so the dialog is
    // gone when the detail screen appears.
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

// ---------------------------------------------------------------------------
// AppNav 自己持有的状态：提示、对话框开关、当前会话
// ---------------------------------------------------------------------------

/** 提示一句：AppNav 把它弹成 Toast。 */
internal fun say(state: MutableState<in String>, text: String) {
    // The parameter is MutableState<in String>, so both the String? toast holder and the plain
    // String holders used for picker results can be passed. A non-null text written to the toast
    // holder is shown by AppNav's effect.
    state.value = text
}

private fun setChatDialogOpen(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun setActionSheetOpen(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun setCreateDialogOpen(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun currentSessionId(state: MutableState<String?>): String? = state.value

/** 打开对话：先收起两侧抽屉再弹出对话框；指定的会话已不在这本书里就只提示。 */
private fun openChat(
    model: AppViewModel,
    scope: CoroutineScope,
    sayState: MutableState<String?>,
    work: WorkLayerState,
    chatDialogOpenState: MutableState<Boolean>,
    book: Book,
    sid: String? = null,
) {
    // A given sid must belong to a live session whose workspace is this book. A missing session,
    // one that is not alive, or one attached to another workspace only gets the message. The check
    // uses the model's current data, not the book snapshot.
    if (sid != null && (model.sessionById(sid)?.alive != true || model.workspaceIdOf(sid) != book.id)) {
        say(sayState, "没打开 —— 这场会话不在了")
        return
    }
    // The dialog flag is set right away without waiting for the layer reset launched here, so the
    // sheet can appear while the layers are still closing.
    scope.launch { workLayerReset(work) }
    setChatDialogOpen(chatDialogOpenState, true)
}

// ---------------------------------------------------------------------------
// AppNav：路由表 + 全局浮层（开屏、引导、登录、新建作品、提示）
// ---------------------------------------------------------------------------

@Composable
fun AppNav(vm: AppViewModel) {
    // Each collectAsState below subscribes to a view-model flow. Any emission recomposes AppNav,
    // and with it the NavHost builder and the current destination.
    val nav = rememberNavController()
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val books by vm.books.collectAsState()
    val lib by vm.lib.collectAsState()
    val trash by vm.trash.collectAsState()
    val loose by vm.looseSessions.collectAsState()
    val loaded by vm.loaded.collectAsState()
    val problem by vm.problem.collectAsState()
    val account by vm.account.collectAsState()
    val signedIn by vm.signedIn.collectAsState()
    val profile by vm.cloudProfile.collectAsState()
    val login by vm.login.collectAsState()
    val loginOpen by vm.loginOpen.collectAsState()
    val onboarded by vm.onboarded.collectAsState()
    val usageDays by vm.usageDays.collectAsState()
    val usageSummary by vm.usageSummary.collectAsState()
    val lastLocation by vm.lastLocation.collectAsState()
    val prefs by vm.prefs.collectAsState()
    val appearance by vm.appearance.collectAsState()
    val aiBusy by vm.aiBusy.collectAsState()
    val agents by vm.agents.collectAsState()
    val groups by vm.groups.collectAsState()
    val agentIndex by vm.agentIndex.collectAsState()
    val agentId by vm.agentId.collectAsState()
    val notice by vm.notice.collectAsState()
    val channels by vm.channels.collectAsState()
    val aiRelay by vm.aiRelay.collectAsState()
    val aiReady by vm.aiReady.collectAsState()
    val embeddingReady by vm.embeddingReady.collectAsState()
    val update by vm.update.collectAsState()

    // Holds at most one pending message. A second say before the effect runs replaces the first
    // text.
    val toast = remember { mutableStateOf<String?>(null) }
    val notify: (String) -> Unit = { say(toast, it) }
    val pop: () -> Unit = { popBackFirst(nav) }
    val createOpen = remember { mutableStateOf(false) }
    val newBookName = remember { mutableStateOf("") }
    val chatOpen = remember { mutableStateOf(false) }
    // The picked chat session for the WRITE route. It is not stored per book: an id from another
    // book just fails the lookup there, and that book's newest session is used instead.
    val sessionId = remember { mutableStateOf<String?>(null) }
    val work = rememberWorkLayerState()
    // rememberSaveable keeps the false value when the activity is recreated, for example on
    // rotation, so the splash does not come back then.
    var splash by rememberSaveable { mutableStateOf(true) }
    // Read once per composition lifetime; its second component is passed as the version name to
    // several screens.
    val localVersion = remember { vm.localVersion() }
    // A local copy of the backup email, so the Settings screen and the backup actions see a saved
    // address at once. onSaveBackupEmail writes both the model and this holder.
    val backupEmail = remember { mutableStateOf(vm.readBackupEmail()) }
    // A counter bumped after every prompt save. The readPrompt lambdas read it before reading the
    // prompt, so a read made during composition is repeated after a save.
    val promptSaves = remember { mutableIntStateOf(0) }
    // shelfCount is a lambda that reads the delegated books state each time it is called, so it
    // reports the current shelf size rather than the size at first composition.
    val backup = rememberBackupActions(
        onImport = vm::importJson,
        onPreview = vm::previewImport,
        onNotify = notify,
        shelfCount = { books.size },
        onPrepare = vm::prepareImport,
        onUnlock = vm::unlockImport,
        secret = vm::backupSecret,
        backupEmail = backupEmail.value,
    )
    // 资料库导入（图片 / 文本书）与编辑器底图，结果都经 say 提示。
    val pickImages = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) scope.launch {
            // A temporary holder receives whatever text addImagesAndSay leaves in it, which is
            // then passed to the toast. An empty selection launches nothing.
            val said = mutableStateOf("")
            addImagesAndSay(vm, uris, said)
            say(toast, said.value)
        }
    }
    // A cancelled pick gives a null uri and nothing happens. Only text/plain is requested, from
    // onPickDoc.
    val pickDoc = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch {
            val said = mutableStateOf("")
            addBookAndSay(vm, uri, said)
            say(toast, said.value)
        }
    }
    val pickEditorImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            // The copy runs on Dispatchers.IO. A null name means the image could not be imported.
            // On success the appearance is rebuilt from vm.appearance.value, the latest value
            // rather than the collected variable, and switched to IMAGE paper.
            val name = withContext(Dispatchers.IO) { ImageStore.import(ctx, uri, "editor") }
            if (name == null) say(toast, "这张图读不出来 —— 换一张试试")
            else vm.setAppearance(vm.appearance.value.copy(editorImageUri = name, editorPaper = EditorPaper.IMAGE))
        }
    }
    // Opens the editor at the landing's book and key, then names the landing. A null landing means
    // the library item has no book to land in yet.
    val landOnBody: (LibLanding?) -> Unit = { landing ->
        if (landing == null) say(toast, "先把它归到一本作品里")
        else {
            nav.navigate(Routes.write(landing.bookId, landing.key))
            say(toast, "已接到 ${landing.label}")
        }
    }
    // Built once per view model. Each session callback looks up the book through workspaceIdOf(id)
    // when it is called, sends and regenerations pass an empty context string, and a null from
    // newSession becomes an empty id. callMember maps a display name to an agent id and falls back
    // to the name itself when no agent matches.
    val workspace = remember(vm) {
        WorkspaceActions(
            newSession = { vm.newSession(null).orEmpty() },
            renameSession = { id, name -> vm.renameSession(vm.workspaceIdOf(id), id, name) },
            deleteSession = { id -> vm.removeSession(vm.workspaceIdOf(id), id) },
            send = { id, text, onFinal -> vm.sendAiMessage(vm.workspaceIdOf(id), id, text, "", onFinal) },
            regenerate = { id, onFinal -> vm.regenerate(vm.workspaceIdOf(id), id, "", onFinal) },
            // WorkspaceActions.applyCard is declared String; a null result gets ApplyCardAction's own fallback text.
            applyCard = { id, index, card ->
                vm.applyAgentCard(vm.workspaceIdOf(id), id, index, card) ?: "这张卡执行不了 —— 落点可能已经不在了"
            },
            answerAsk = vm::answerAsk,
            skipAsk = vm::skipAsk,
            pickAgent = { id, index -> vm.setSessionAgent(vm.workspaceIdOf(id), id, index) },
            attachWorkspace = vm::attachWorkspace,
            detachWorkspace = vm::detachWorkspace,
            newGroupSession = { gid -> vm.newSession(null, gid).orEmpty() },
            saveGroup = vm::saveGroup,
            deleteGroup = vm::removeGroup,
            callMember = { id, name, onFinal ->
                vm.callMember(id, vm.agents.value.firstOrNull { it.name == name }?.id ?: name, onFinal)
            },
            compactSession = vm::compactSession,
        )
    }

    // 开机各查一次更新与公告（静默）。
    LaunchedEffect(Unit) {
        // Silent here. The Update screen's manual check passes silent = false.
        vm.checkUpdate(silent = true)
        vm.refreshNotice()
    }
    // Keyed on the text, so every new non-null message restarts the effect. Resetting to null
    // after showing lets the same text, said again later, count as a change and show again.
    LaunchedEffect(toast.value) {
        val text = toast.value ?: return@LaunchedEffect
        Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show()
        toast.value = null
    }
    // Moves a model problem into the toast and clears it in the model, so each problem is shown
    // once.
    LaunchedEffect(problem) {
        problem?.let { say(toast, it); vm.clearProblem() }
    }

    Box(Modifier.fillMaxSize()) {
        NavHost(nav, startDestination = Routes.GLOBAL, modifier = Modifier.fillMaxSize()) {
            composable(Routes.GLOBAL) {
                // currentBook resolves lastLocation against the current books list, so a deleted
                // book gives null. allSessions is remembered on books and loose and is recomputed
                // only when one of them changes.
                GlobalLayer(
                    books = books,
                    lib = lib,
                    dailyTarget = prefs.dailyTarget,
                    usage = usageSummary,
                    onTickUsage = vm::commitActive,
                    loading = !loaded,
                    currentBook = lastLocation?.let { l -> books.firstOrNull { it.id == l.bookId } },
                    hasUpdate = update is UpdateState.Available,
                    versionName = localVersion.second,
                    onOpenBook = { nav.navigate(Routes.detail(it)) },
                    onNewBook = { setInputText(newBookName, ""); setCreateDialogOpen(createOpen, true) },
                    onImportFromShelf = { backup.import() },
                    onAddNote = { vm.addNote(it) },
                    onOwnLib = vm::ownLib,
                    onOpenLibEdit = { nav.navigate(Routes.libWrite(it)) },
                    onLibToDoc = { id -> say(toast, vm.libToDoc(id)?.let { "已转成资料 · 落在《$it》" } ?: "先把它归到一本作品里") },
                    onLibToBody = { id -> landOnBody(vm.libToBody(id)) },
                    onLibSectionToBody = { id, section -> landOnBody(vm.libSectionToBody(id, section)) },
                    onDeleteLib = vm::removeLib,
                    onPickImages = { pickImages.launch(arrayOf("image/*")) },
                    onPickDoc = { pickDoc.launch(arrayOf("text/plain")) },
                    loadText = { libTextLookup(vm, it) },
                    onOpenSettings = { nav.navigate(Routes.SETTINGS) },
                    onOpenTrash = { nav.navigate(Routes.TRASH) },
                    onOpenTimeline = { nav.navigate(Routes.TIMELINE) },
                    onOpenBookStats = { id -> id?.let { nav.navigate(Routes.stats(it)) } },
                    onOpenStats = { nav.navigate(Routes.STATS_HOME) },
                    agentIndex = agentIndex,
                    agents = agents,
                    agentConnected = vm::isAgentConnected,
                    onOpenAgentManage = { nav.navigate(Routes.AI_MANAGE) },
                    onOpenModels = { nav.navigate(Routes.MODELS) },
                    embeddingReady = embeddingReady,
                    onOpenAgent = { nav.navigate(Routes.agent(it)) },
                    onNewAgent = { nav.navigate(Routes.AGENT_NEW) },
                    accountEmail = account?.email?.takeIf { signedIn },
                    accountNo = profile.memberNo,
                    accountKind = profile.memberKind,
                    accountTier = profile.memberTier,
                    aiReady = aiReady,
                    onOpenLogin = vm::openLogin,
                    onOpenMember = { nav.navigate(Routes.MEMBER) },
                    aiBusy = aiBusy,
                    workspace = workspace,
                    workGroups = groups,
                    allSessions = remember(books, loose) { vm.allSessions() },
                    workspaceNameOf = { sid -> vm.bookOrNull(vm.workspaceIdOf(sid))?.name.orEmpty() },
                    onNotify = notify,
                )
            }
            composable(Routes.DETAIL) { entry ->
                val bookId = entry.arguments?.getString("bookId").orEmpty()
                // An unknown or deleted book composes nothing for this destination; the entry
                // itself stays on the back stack.
                val book = books.firstOrNull { it.id == bookId } ?: return@composable
                // Records the book as the last location each time bookId changes.
                LaunchedEffect(bookId) { rememberIdLocation(vm, bookId) }
                DetailScreen(
                    book = book,
                    onBack = pop,
                    onOpen = { key -> openWriter(nav, book, key) },
                    onEditBookMeta = { name, intro, done -> vm.editBookMeta(book.id, name, intro, done) },
                    onAddVolume = { title -> vm.addVolume(book.id, title) },
                    onRenameVolume = { id, title -> vm.renameVolume(book.id, id, title) },
                    onMoveVolume = { id, up -> vm.moveVolume(book.id, id, up) },
                    onRemoveVolume = { id -> vm.removeVolume(book.id, id) },
                    onAddChapter = { vid -> vm.addChapter(book.id, vid)?.let { openWriter(nav, book, TextKey.Chapter(it)) } },
                    onRenameChapter = { id, name -> vm.renameChapter(book.id, id, name) },
                    onMoveChapter = { id, up -> vm.moveChapter(book.id, id, up) },
                    onMoveChapterToVolume = { id, vid -> vm.moveChapterToVolume(book.id, id, vid) },
                    onRemoveChapter = { id -> vm.removeChapter(book.id, id) },
                    onAddDoc = { parent, title -> vm.addDoc(book.id, parent, title)?.let { openWriter(nav, book, TextKey.Doc(it)) } },
                    onRenameDoc = { id, title -> vm.renameDoc(book.id, id, title) },
                    onMoveDocTo = { id, parent, index -> vm.moveDocTo(book.id, id, parent, index) },
                    onRemoveDoc = { id -> vm.removeDoc(book.id, id) },
                    onClearDoc = { id -> vm.clearDoc(book.id, id) },
                    onClearDocSubtree = { id -> vm.clearDocSubtree(book.id, id) },
                    onToggleSent = { key -> toggleSentAndSay(vm, book, toast, key) },
                    onExportItem = { key -> exportChapterOrDoc(book, backup, vm, key) },
                    onExportBook = {
                        backup.export(ExportRequest(book.name, ExportScope.entries) { s, f -> vm.exportBook(book.id, s, f).orEmpty() })
                    },
                    onOpenStats = { nav.navigate(Routes.stats(book.id)) },
                    onNotify = notify,
                )
            }
            composable(Routes.WRITE) { entry ->
                val args = entry.arguments
                val bookId = args?.getString("bookId").orEmpty()
                val textId = args?.getString("textId").orEmpty()
                // "d" selects a Doc; any other value, a missing kind included, is read as a
                // Chapter.
                val key: TextKey = if (args?.getString("kind") == "d") TextKey.Doc(textId) else TextKey.Chapter(textId)
                val book = books.firstOrNull { it.id == bookId } ?: return@composable
                val chapter = book.chapterOrNull(key)
                val doc = book.docOrNull(key)
                LaunchedEffect(bookId, key) { rememberKeyLocation(vm, bookId, key) }
                // True shows the catalog and sessions as side panes. False enables the drag
                // gesture and the WorkOverlay drawers instead.
                val columns = LocalPaneLayout.current.isColumns
                // 对话框看的会话：选中的那场，没选（或不在这本书里）就是最新一场。
                val session = book.sessions.firstOrNull { it.id == currentSessionId(sessionId) } ?: book.sessions.firstOrNull()
                // The context keys stored on the shown session are resolved against the current
                // book; with no session the key list is empty.
                val attached = book.resolveContext(session?.contextKeys.orEmpty())
                // Returns an empty string when contextForAi yields nothing, so the message carries
                // no context block. Otherwise the items are rendered for the prompt, with or
                // without the knowledge base as useKb asks.
                fun contextText(useKb: Boolean): String =
                    book.contextForAi(key, useKb, attached).let { if (it.isEmpty()) "" else renderAiContext(book, it) }
                // Reuses the shown session or creates one and selects it. Null means creation
                // failed; onSend then returns false, and the attach change is dropped.
                fun ensureSession(): String? = session?.id ?: vm.newSession(book.id)?.also { setSessionId(sessionId, it) }
                // Catalog actions below call this before navigating or creating, so the drawers do
                // not stay open over the next editor.
                val closeAll: () -> Unit = { scope.launch { workLayerReset(work) } }
                val openItem: (TextKey) -> Unit = { k -> closeAll(); openWriter(nav, book, k) }
                val newDoc: (String) -> Unit = { title -> closeAll(); addDocAndOpen(vm, book, nav, title) }
                val addChapter: () -> Unit = { closeAll(); addChapterAndOpen(vm, book, nav) }
                val pickLib: (String) -> Unit = { id -> moveInspToCatalog(vm, book, toast, id) }
                val exportItem: (TextKey) -> Unit = { k -> exportChapterOrDoc(book, backup, vm, k) }
                // The selection is cleared first, so if creation fails the sheet falls back to the
                // book's newest session.
                val newSession: () -> Unit = {
                    setSessionId(sessionId, null)
                    newSessionAndOpen(vm, book, scope, toast, work, chatOpen)
                }
                // The id is stored before openChat checks it, so a rejected id still stays
                // selected; the session lookup above then falls back to the newest session of this
                // book.
                val openSession: (String) -> Unit = { sid ->
                    setSessionId(sessionId, sid)
                    openSessionChat(book, vm, scope, toast, work, chatOpen, sid)
                }
                val renameSession: (String, String?) -> Unit = { sid, title -> renameBookSession(vm, book, sid, title.orEmpty()) }
                val removeSession: (String) -> Unit = { sid -> removeSessionAndSay(vm, book, toast, sid) }
                // Enabled only while a drawer is open. Otherwise back goes on to the other
                // handlers.
                BackHandler(enabled = work.drawerOpen) { closeAll() }
                // The drag gesture that opens the layers is turned off in column layout, where the
                // panes are always visible.
                Box(Modifier.fillMaxSize().workLayerDrag(work, scope, enabled = !columns)) {
                    // itemWhere is set only for chapters: the volume's 1-based position plus its
                    // title, so the third volume gives volumeLabel(3, title). initialParagraphs
                    // come from the chapter text, else the doc body split on newlines, else empty.
                    WriteScreen(
                        textKeyId = key.encodeContextKey(),
                        bookName = book.name,
                        itemTitle = chapter?.display(book.chapterOrder(chapter.id)) ?: doc?.display.orEmpty(),
                        itemWhere = chapter?.let { c -> book.volumeOf(c.id) }?.let { v -> volumeLabel(book.volumes.indexOf(v) + 1, v.title) },
                        initialParagraphs = chapter?.text ?: doc?.body?.split("\n") ?: emptyList(),
                        appearance = appearance,
                        prefs = prefs,
                        onBack = pop,
                        onParagraphsChange = { vm.saveParagraphs(book.id, key, it) },
                        onOpenCatalog = { openLeft(work, scope) },
                        onOpenChat = { openChatWithoutSession(book, vm, scope, toast, work, chatOpen) },
                        onPrefsChange = { applyPrefs(vm, it) },
                        onAppearanceChange = vm::setAppearance,
                        onPickEditorImage = { pickEditorImage.launch("image/*") },
                        canUseGlass = remember(profile) { vm.canUseGlass() },
                        onFlush = vm::flushNow,
                        todayWords = book.todayWords,
                        onOrbGesture = { work.swipeLock = it },
                        onQuickMemo = { vm.addNote(it) },
                        onToast = notify,
                        // 多栏布局：目录、会话直接并排；单栏时由下面的 WorkOverlay 抽屉承担。
                        leftPane = if (!columns) null else {
                            {
                                // Arguments are positional, so their order must match
                                // CatalogDrawer's parameter list. Page and filter are read from
                                // and written to work.
                                CatalogDrawer(
                                    book, key, work.catalogPage, work.catalogFilter, lib,
                                    { work.catalogPage = it }, { work.catalogFilter = it },
                                    openItem, newDoc, addChapter, pickLib, exportItem,
                                )
                            }
                        },
                        rightPane = if (!columns) null else {
                            { SessionDrawer(book, agents, session?.id, newSession, openSession, renameSession, removeSession) }
                        },
                    )
                    // Single-column only. The overlay receives the same callbacks the side panes
                    // use in column layout.
                    if (!columns) {
                        WorkOverlay(
                            book = book,
                            state = work,
                            currentKey = key,
                            currentSessionId = session?.id,
                            lib = lib,
                            agents = agents,
                            onOpenItem = openItem,
                            onNewDoc = newDoc,
                            onAddChapter = addChapter,
                            onPickLib = pickLib,
                            onExportItem = exportItem,
                            onNewSession = newSession,
                            onOpenSession = openSession,
                            onRenameSession = renameSession,
                            onRemoveSession = removeSession,
                            onCloseAll = closeAll,
                        )
                    }
                    // The chat sheet is composed inside this destination, so it draws over the
                    // editor and the overlay.
                    if (chatOpen.value) {
                        // Composed after the drawer handler, so while the sheet is open the back
                        // press closes the sheet first.
                        BackHandler { hideChatDialog(chatOpen) }
                        // Tapping the dimmed scrim outside the sheet closes it. The indication is
                        // null, so no ripple shows.
                        Box(
                            Modifier
                                .fillMaxSize()
                                .background(Scrim.copy(alpha = 0.26f))
                                .clickable(remember { MutableInteractionSource() }, null) { closeChatDialog(chatOpen) },
                            contentAlignment = Alignment.BottomCenter,
                        ) {
                            // currentAgentIndex uses the position of the session's agent; a
                            // negative index or a missing session falls back to the global
                            // agentIndex. Only onSend and attach changes may create a session,
                            // while regenerate, answers, edits and card actions need an existing
                            // one.
                            ChatSheet(
                                book = book,
                                session = session,
                                agents = agents,
                                currentAgentIndex = session?.let { vm.indexOfAgentNow(it.resolvedAgentId()) }?.takeIf { it >= 0 } ?: agentIndex,
                                currentKey = key,
                                attached = attached,
                                onAttachChange = { ids -> ensureSession()?.let { vm.setSessionContext(book.id, it, ids) } },
                                onAiPick = { need, onResult -> vm.aiPickContext(book.id, need, onResult) },
                                onOptimize = vm::optimizePrompt,
                                aiBusySessionId = aiBusy,
                                onClose = { hideChatDialog(chatOpen) },
                                onOpenSessions = { hideActionSheetAndLaunch(scope, chatOpen, work) },
                                onPickAgent = { index -> setSessionAgentIfPresent(session, vm, book, index) },
                                onNewSession = {
                                    setSessionId(sessionId, null)
                                    newSessionAndOpenFromMenu(vm, book, scope, toast, work, chatOpen)
                                },
                                onSend = { text, useKb ->
                                    ensureSession()?.let { vm.sendAiMessage(book.id, it, text, contextText(useKb), notify) } ?: false
                                },
                                onRegenerate = { useKb -> session?.let { vm.regenerate(book.id, it.id, contextText(useKb), notify) } },
                                onAnswerAsk = { msg, q, text -> session?.let { vm.answerAsk(it.id, msg, q, text) } ?: false },
                                onAnswerSkip = { msg, q -> session?.let { vm.skipAsk(it.id, msg, q) } },
                                onEditResend = { index, text, useKb ->
                                    session?.let { vm.editAndResend(book.id, it.id, index, text, contextText(useKb), notify) } ?: false
                                },
                                notice = notice,
                                onDismissNotice = vm::dismissNotice,
                                onNotify = notify,
                                aiReady = aiReady,
                                onGoConfig = { closeChatDialog(chatOpen); nav.navigate(Routes.AI_MANAGE) },
                                onApplyCard = { index, card -> session?.let { vm.applyAgentCard(book.id, it.id, index, card) } },
                                onWriteBody = { _, text ->
                                    val paras = chapter?.text ?: doc?.body?.split("\n")
                                    if (paras != null) {
                                        // The reply's lines are appended after the current
                                        // paragraphs, with blank lines dropped: "a\n\nb" adds the
                                        // two paragraphs a and b. When neither a chapter nor a doc
                                        // matched the key, nothing is written and nothing is said.
                                        vm.saveParagraphs(book.id, key, paras + text.split("\n").filter { it.isNotBlank() })
                                        say(toast, "已写进正文末尾")
                                    }
                                },
                            )
                        }
                    }
                }
            }
            // An unknown libId composes nothing. The library editor reuses WriteScreen with inBook
            // false, and its catalog and chat callbacks do nothing.
            composable(Routes.LIB_WRITE) { entry ->
                val item = lib.firstOrNull { it.id == entry.arguments?.getString("libId") } ?: return@composable
                WriteScreen(
                    textKeyId = item.id,
                    bookName = "资料库",
                    itemTitle = item.title,
                    itemWhere = null,
                    initialParagraphs = item.paras,
                    inBook = false,
                    appearance = appearance,
                    prefs = prefs,
                    onBack = pop,
                    onParagraphsChange = { vm.saveLib(item.id, it) },
                    onOpenCatalog = {},
                    onOpenChat = {},
                    onPrefsChange = { applyPrefs(vm, it) },
                    onAppearanceChange = vm::setAppearance,
                    onPickEditorImage = { pickEditorImage.launch("image/*") },
                    canUseGlass = remember(profile) { vm.canUseGlass() },
                    onFlush = vm::flushNow,
                    onQuickMemo = { vm.addNote(it) },
                    onToast = notify,
                )
            }
            composable(Routes.SETTINGS) {
                // backupSecret is read straight from the model each time this composes, not
                // collected from a flow.
                SettingsScreen(
                    appearance = appearance,
                    prefs = prefs,
                    canUseGlass = remember(profile) { vm.canUseGlass() },
                    backupSecret = vm.backupSecret(),
                    backupEmail = backupEmail.value,
                    versionName = localVersion.second,
                    hasUpdate = update is UpdateState.Available,
                    onBack = pop,
                    onSetAppearance = vm::setAppearance,
                    onSetPrefs = vm::setPrefs,
                    exportAll = vm::exportAll,
                    onExport = { backup.export(it) },
                    onImport = { backup.import() },
                    onOpenBackupSecret = { nav.navigate(Routes.BACKUP_SECRET) },
                    onSaveBackupEmail = { vm.saveBackupEmail(it); backupEmail.value = it },
                    onOpenUpdate = { nav.navigate(Routes.UPDATE) },
                    onOpenChangelog = { nav.navigate(Routes.CHANGELOG) },
                    onOpenDebug = { nav.navigate(Routes.DEBUG) },
                    onNotify = notify,
                )
            }
            composable(Routes.AI_MANAGE) {
                // onPickAgent sets the global agent index. Connection status is asked per agent
                // through isAgentConnected.
                StudioManageScreen(
                    agents = agents,
                    agentIndex = agentIndex,
                    connected = vm::isAgentConnected,
                    readPrompt = { promptSaves.intValue; vm.readAgentPrompt(it) },
                    savePrompt = { agent, text -> vm.saveAgentPrompt(agent, text); promptSaves.intValue++ },
                    toolsOf = vm::agentTools,
                    onPickAgent = vm::setAgentIndex,
                    onBack = pop,
                    onOpenModels = { nav.navigate(Routes.MODELS) },
                    onNotify = notify,
                )
            }
            composable(Routes.MODELS) {
                ModelsScreen(
                    channels = channels,
                    defaultChannel = vm::defaultChannel,
                    onBack = pop,
                    onAddChannel = { vm.addChannel(it) },
                    onAddBuiltinChannel = vm::addBuiltinChannel,
                    onUpsertChannel = vm::upsertChannel,
                    onRemoveChannel = vm::removeChannel,
                    onSetDefaultChannel = vm::setDefaultChannel,
                    onFetchChannelModels = vm::fetchChannelModels,
                    onNotify = notify,
                )
            }
            composable(Routes.AGENT) { entry ->
                val id = entry.arguments?.getString("agentId").orEmpty()
                // An agent id missing from the current list composes nothing. inUse compares the
                // id with the global agentId.
                val agent = agents.agentById(id) ?: return@composable
                // onRemove pops back only when removeAgent reports success, so a refused removal
                // keeps the page open.
                AgentManageScreen(
                    agent = agent,
                    inUse = agentId == id,
                    ready = vm.isAgentConnected(id),
                    tools = vm.agentTools(id),
                    readPrompt = { promptSaves.intValue; vm.readAgentPrompt(id) },
                    savePrompt = { vm.saveAgentPrompt(id, it); promptSaves.intValue++ },
                    onPick = { vm.setAgentId(id) },
                    onRemove = { if (vm.removeAgent(id)) pop() },
                    onBack = pop,
                    onNotify = notify,
                )
            }
            composable(Routes.AGENT_NEW) {
                // After adding, the new agent's page replaces this one. popUpTo with inclusive
                // removes AGENT_NEW, so back returns to the screen before it.
                AgentNewScreen(
                    toolCatalog = vm.toolCatalog(),
                    onBack = pop,
                    onAddAgent = vm::addAgent,
                    onAdded = { id -> nav.navigate(Routes.agent(id)) { popUpTo(Routes.AGENT_NEW) { inclusive = true } } },
                    onNotify = notify,
                )
            }
            composable(Routes.STATS) { entry ->
                val book = books.firstOrNull { it.id == entry.arguments?.getString("bookId") } ?: return@composable
                StatsScreen(book = book, onBack = pop, target = prefs.dailyTarget)
            }
            composable(Routes.STATS_HOME) {
                UsageLedgerScreen(usageSummary = usageSummary, usageDays = usageDays, onBack = pop, onTickUsage = vm::commitActive)
            }
            composable(Routes.TIMELINE) {
                // The snapshot list is local to this destination and not a flow, so each action
                // below reloads it from the model.
                val snapshots = remember { mutableStateOf(vm.loadSnapshots()) }
                TimelineScreen(
                    snapshots = snapshots.value,
                    onBack = pop,
                    onSnapshotNow = {
                        vm.createSnapshot(SnapshotStore.Source.MANUAL)
                        setSnapshots(snapshots, vm.loadSnapshots())
                    },
                    onRestore = { meta ->
                        say(toast, if (vm.restoreSnapshot(meta)) "已回到这份快照" else "这份快照读不出来")
                        setSnapshots(snapshots, vm.loadSnapshots())
                    },
                    onDelete = { meta ->
                        vm.deleteSnapshot(meta)
                        setSnapshots(snapshots, vm.loadSnapshots())
                    },
                )
            }
            composable(Routes.TRASH) {
                TrashScreen(
                    items = trash,
                    onBack = pop,
                    onRestore = { vm.restoreTrashItem(it) },
                    onPurge = { vm.purgeTrashItem(it) },
                    onEmptyAll = { vm.emptyTrash() },
                )
            }
            composable(Routes.MEMBER) {
                // Signing out pops back right away.
                MemberScreen(
                    no = profile.memberNo,
                    kind = profile.memberKind,
                    tier = profile.memberTier,
                    onBack = pop,
                    onSignOut = { vm.signOut(); pop() },
                )
            }
            composable(Routes.UPDATE) {
                UpdateScreen(
                    state = update,
                    localVersion = localVersion,
                    onBack = pop,
                    onCheck = { vm.checkUpdate(silent = false) },
                    onDownload = vm::downloadUpdate,
                    onReset = vm::resetUpdate,
                    onNotify = notify,
                )
            }
            composable(Routes.CHANGELOG) {
                ChangelogScreen(localVersion = localVersion, onBack = pop, onOpenSite = { Web.open(ctx, it) })
            }
            composable(Routes.BACKUP_SECRET) {
                // Saving goes through onBackupSecretChosen, which writes the secret, pops back and
                // reports the chosen mode.
                BackupSecretScreen(initial = vm.backupSecret(), onBack = pop, onSave = { onBackupSecretChosen(vm, nav, toast, it) })
            }
            composable(Routes.DEBUG) {
                // The chat prompt is read again each time this destination composes, and only its
                // length is shown.
                DebugScreen(relay = aiRelay, chatPromptLength = vm.readChatPrompt().length, onBack = pop)
            }
        }

        // Drawn over whatever route is current. The name starts empty because onNewBook clears
        // newBookName before setting the flag.
        if (createOpen.value) {
            AppDialog(
                onDismiss = { dismissCreateDialog(createOpen) },
                confirmButton = { AddBookButton(vm, nav, newBookName, createOpen) },
                dismissButton = { DismissCreateButton(createOpen) },
                title = newWorkLabel,
                body = { BookNameField(newBookName) },
            )
        }
        // Both the visibility and the dialog state come from the model; dismissing calls
        // cancelLogin rather than clearing a local flag.
        if (loginOpen) {
            LoginDialog(state = login, onLogin = vm::login, onRegister = vm::register, onDismiss = vm::cancelLogin)
        }
        // Until onboarding is finished, this full-screen box blocks touches to everything beneath
        // it.
        if (!onboarded) Box(Modifier.fillMaxSize().blockTouches()) { OnboardingScreen(onFinish = vm::finishOnboarding) }
        // Composed last, so it covers the onboarding and any dialog. Its callback clears the
        // saveable flag.
        if (splash) SplashOverlay(versionName = localVersion.second) { splash = false }
    }
}
