/*
 * Shows the workbench: a list of sessions and work groups, and the chat of the chosen session. In
 * column layout both sit side by side; otherwise one covers the other. Selection lives in a saved
 * pickedId, and each composition turns it back into a session, falling back when the id is gone.
 * New sessions, group sessions, calling a member and saving or deleting groups all go through
 * WorkspaceActions. A single MutableState for the group being edited is shared by the list, which
 * sets it, and the edit dialog, which clears it. SessionMenu and BookPickerDialog are the
 * per-session menu and book chooser, and GroupRow and EmptyChatPane are building blocks for the
 * list and the chat pane.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.data.Agent
import com.daltedex.novel.data.Book
import com.daltedex.novel.data.Session
import com.daltedex.novel.data.WorkGroup
import com.daltedex.novel.ui.theme.Accent
import com.daltedex.novel.ui.theme.AccentEdge
import com.daltedex.novel.ui.theme.AccentSoft
import com.daltedex.novel.ui.theme.Danger
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.InkFaint
import com.daltedex.novel.ui.theme.InkSoft
import com.daltedex.novel.ui.theme.Line
import com.daltedex.novel.ui.theme.LineFaint
import com.daltedex.novel.ui.theme.OnAccent
import com.daltedex.novel.ui.theme.PaperSink
import com.daltedex.novel.ui.theme.pageBackground

// ━━ 工作台（全局岛第 2 页）━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
// 左栏 = 会话 + 工作群，右栏 = 这场对话（WorkbenchChatPane）。
// 分栏模式两栏并排；抽屉模式先看列表，点一场进对话，对话顶部「‹」回列表。

@Composable
fun WorkbenchScreen(
    books: List<Book>,
    sessions: List<Session>,
    workspaceNameOf: (String) -> String,
    agents: List<Agent>,
    groups: List<WorkGroup>,
    aiBusy: String?,
    aiReady: Boolean,
    workspace: WorkspaceActions,
    onNotify: (String) -> Unit,
    onOpenStudio: () -> Unit,
) {
    // LocalPaneLayout decides between side-by-side columns and the one-at-a-time drawer layout
    // below.
    val columns = LocalPaneLayout.current == PaneLayout.COLUMNS
    // The picked session survives recreation. A picked id that left the list (deleted, or moved
    // away) falls back to the newest session.
    var pickedId by rememberSaveable { mutableStateOf<String?>(null) }
    // current is null only when sessions is empty; the chat pane then gets no session and the
    // drawer layout shows the list.
    val current = sessions.firstOrNull { it.id == pickedId } ?: sessions.firstOrNull()
    // Drawer mode only: true while the chat covers the list.
    var chatOpen by rememberSaveable { mutableStateOf(false) }
    // The group being edited; a group id not yet in groups means a new one.
    val editing = remember { mutableStateOf<WorkGroup?>(null) }

    // Picking always sets chatOpen as well. In column layout that flag is never read, so the same
    // pick works for both layouts.
    val pick: (String) -> Unit = { id -> pickedId = id; chatOpen = true }
    // newSession and newGroupSession return the id of the session they create, and it is picked at
    // once, so a new chat opens straight away.
    val newSession: () -> Unit = { pick(workspace.newSession()) }
    val startGroup: (String) -> Unit = { gid -> pick(workspace.newGroupSession(gid)) }

    // The list is a lambda over a Modifier, so the same list can be sized as a 280dp column or as
    // the full screen.
    val list: @Composable (Modifier) -> Unit = { m ->
        WorkbenchSessionList(
            modifier = m,
            sessions = sessions,
            selectedId = current?.id,
            busyId = aiBusy,
            workspaceNameOf = workspaceNameOf,
            agents = agents,
            groups = groups,
            editing = editing,
            onPick = pick,
            onNewSession = newSession,
            onStartGroup = startGroup,
        )
    }
    // The group comes from current.groupId. A blank id or one not found in groups means no group,
    // and member ids without a matching agent are dropped from the names. idx is the position of
    // current in sessions, or -1 with no session. With three sessions and current at 0, prev is
    // disabled and next is enabled; with -1 both are disabled. The prev and next actions change
    // pickedId only, so the chat stays open.
    val chat: @Composable () -> Unit = {
        val group = current?.groupId?.takeIf { it.isNotBlank() }?.let { gid -> groups.firstOrNull { it.id == gid } }
        val members = group?.memberIds?.mapNotNull { id -> agents.firstOrNull { it.id == id }?.name } ?: emptyList()
        val idx = if (current == null) -1 else sessions.indexOfFirst { it.id == current.id }
        WorkbenchChatPane(
            session = current,
            books = books,
            workspaceName = current?.let { workspaceNameOf(it.id) } ?: "",
            groupName = group?.name ?: "",
            groupMembers = members,
            // Calling on a member only makes sense inside a group chat.
            onCallMember = if (current != null && group != null) {
                { name -> workspace.callMember(current.id, name, onNotify) }
            } else null,
            busy = current != null && aiBusy == current.id,
            aiReady = aiReady,
            workspace = workspace,
            onNotify = onNotify,
            onNewSession = newSession,
            onOpenStudio = onOpenStudio,
            onShowSessions = if (columns) null else ({ chatOpen = false }),
            onPrevSession = { sessions.getOrNull(idx - 1)?.let { pickedId = it.id } },
            onNextSession = { sessions.getOrNull(idx + 1)?.let { pickedId = it.id } },
            prevEnabled = idx > 0,
            nextEnabled = idx >= 0 && idx < sessions.lastIndex,
        )
    }

    // Columns: a fixed 280dp list, a 1dp Line divider, and the chat in the remaining width.
    if (columns) {
        Row(Modifier.fillMaxSize().then(pageBackground(PaperSink))) {
            list(Modifier.width(280.dp).fillMaxHeight())
            Box(Modifier.width(1.dp).fillMaxHeight().background(Line))
            Box(Modifier.weight(1f).fillMaxHeight()) { chat() }
        }
    } else {
        // No BackHandler here: GlobalLayer keeps the neighbouring pages composed, so one would
        // also catch Back while another page is showing. The chat's「‹」returns to the list.
        Box(Modifier.fillMaxSize().then(pageBackground(PaperSink))) {
            // The chat shows only when chatOpen is set and a session exists. If the last session
            // disappears, the list comes back even though chatOpen is still true.
            if (chatOpen && current != null) chat() else list(Modifier.fillMaxSize())
        }
    }

    // isNew is true while the edited group's id is not yet in groups, which is how the "+"
    // button's fresh group is told apart. Save and delete both clear editing, which closes the
    // dialog.
    editing.value?.let { g ->
        GroupEditDialog(
            group = g,
            isNew = groups.none { it.id == g.id },
            agents = agents,
            onSave = { saved -> workspace.saveGroup(saved); editing.value = null },
            onDelete = { workspace.deleteGroup(g.id); editing.value = null },
            onDismiss = { editing.value = null },
        )
    }
}

/** 左栏：头 + 会话卡片 + 工作群。 */
@Composable
private fun WorkbenchSessionList(
    modifier: Modifier,
    sessions: List<Session>,
    selectedId: String?,
    busyId: String?,
    workspaceNameOf: (String) -> String,
    agents: List<Agent>,
    groups: List<WorkGroup>,
    editing: androidx.compose.runtime.MutableState<WorkGroup?>,
    onPick: (String) -> Unit,
    onNewSession: () -> Unit,
    onStartGroup: (String) -> Unit,
) {
    // The map is rebuilt only when groups changes, and blank group names get a placeholder, so
    // session items can label their group without searching the list.
    val groupNames = remember(groups) { groups.associate { it.id to it.name.ifBlank { "未名工作群" } } }
    Column(modifier) {
        // 头：工作台 · N 场对话 · [+]
        Row(
            Modifier.fillMaxWidth().padding(start = 20.dp, top = 10.dp, end = 14.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("工作台", color = Ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                // The caption switches between the empty text and the session count.
                Text(
                    if (sessions.isEmpty()) "还没有对话" else "${sessions.size} 场对话 · 点一场接着聊",
                    color = InkFaint, fontSize = 11.sp,
                )
            }
            // The whole accent pill is one press target that starts a new session.
            Row(
                Modifier.clip(RoundedCornerShape(10.dp)).background(Accent)
                    .pressable(onClick = onNewSession)
                    .padding(horizontal = 11.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                LeziIcon("plus", 14.dp, tint = OnAccent, stroke = 2f)
                Spacer(Modifier.width(5.dp))
                Text("新对话", color = OnAccent, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(LineFaint))

        // The non-list entries use fixed string keys ("empty", "groupsHead", "groupsEmpty",
        // "mentionHint", "tail").
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(start = 12.dp, end = 12.dp, top = 12.dp),
        ) {
            if (sessions.isEmpty()) {
                item(key = "empty") {
                    Text(
                        "一场对话就是一次任务 —— 点右上「新对话」开一场，或者在下面的工作群里点一个群。",
                        Modifier.padding(horizontal = 8.dp, vertical = 14.dp),
                        color = InkFaint, fontSize = 12.sp, lineHeight = 19.sp,
                    )
                }
            }
            // The row classes are called directly: their invoke is composable, so it is not reached
            // through a plain function-type reference.
            val sessionItem = WorkbenchSessionItem(sessions, selectedId, busyId, workspaceNameOf, onPick, groupNames)
            // One item per session, with a key and a content type for each index; sessionItem is
            // invoked with the item scope and the index.
            items(
                sessions.size,
                SessionItemKeys({ it.id }, sessions),
                SessionItemContentTypes(DefaultSessionItemKey, sessions),
            ) { i -> sessionItem(this, i) }

            // 工作群
            item(key = "groupsHead") {
                Row(
                    Modifier.fillMaxWidth().padding(start = 4.dp, top = 22.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("工作群", Modifier.weight(1f), color = InkFaint, fontSize = 11.sp, letterSpacing = 0.8.sp)
                    // A new group gets the id "g" plus the current time in milliseconds. That id
                    // is not in groups yet, so the dialog opens in new-group mode.
                    Box(
                        Modifier.clip(RoundedCornerShape(8.dp)).border(1.dp, AccentEdge, RoundedCornerShape(8.dp))
                            .clickable { editing.value = WorkGroup("g" + System.currentTimeMillis()) }
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                    ) { LeziIcon("plus", 13.dp, Accent) }
                }
            }
            // With no groups, a hint replaces the rows and the mention hint is not shown either.
            if (groups.isEmpty()) {
                item(key = "groupsEmpty") {
                    Text(
                        "还没有群。点「+」拉几个成员进来，一个群至少两个人。",
                        Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                        color = InkFaint, fontSize = 11.5.sp, lineHeight = 18.sp,
                    )
                }
            } else {
                // The row content gets a counter that tallies the sessions whose groupId matches,
                // so each row can show how many sessions it has.
                val groupItem = GroupItemContent(groups, onStartGroup, agents, { gid -> sessions.count { it.groupId == gid } }, editing)
                items(
                    groups.size,
                    GroupItemKeys({ it.id }, groups),
                    GroupItemContentTypes(DefaultGroupItemKey, groups),
                ) { i -> groupItem(this, i) }
                item(key = "mentionHint", content = ComposableSingletonsWorkbenchScreen.mentionHintItem)
            }
            // The tail item is always last, after either branch above.
            item(key = "tail", content = ComposableSingletonsWorkbenchScreen.spacerItem)
        }
    }
}

/**
 * 一个工作群的行：名字、成员与场数；人不够时给一行提示。
 * 点行开一场属于它的新对话（人不够时改为打开编辑），「⋯」编辑。
 */
@Composable
fun GroupRow(
    title: String,
    sub: String,
    selected: Boolean,
    usable: Boolean,
    hint: String,
    onStart: () -> Unit,
    onEdit: () -> Unit,
) {
    // A tap on the row starts a session only when the group is usable; otherwise it opens the
    // editor. The "⋯" always opens the editor. selected tints the row with AccentSoft.
    Row(
        Modifier.fillMaxWidth().padding(bottom = 4.dp).clip(RoundedCornerShape(11.dp))
            .background(if (selected) AccentSoft else androidx.compose.ui.graphics.Color.Transparent)
            .clickable { if (usable) onStart() else onEdit() }
            .padding(horizontal = 11.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The round badge is tinted in the accent colour for a usable group and greyed otherwise.
        Box(
            Modifier.size(28.dp).clip(CircleShape).background(if (usable) AccentSoft else LineFaint),
            contentAlignment = Alignment.Center,
        ) { Text("群", color = if (usable) Accent else InkFaint, fontSize = 11.sp, fontWeight = FontWeight.Medium) }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = Ink, fontSize = 13.5.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(3.dp))
            Text(sub, color = InkFaint, fontSize = 10.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The hint line and the space above it appear only for a non-empty hint.
            if (hint.isNotEmpty()) {
                Spacer(Modifier.height(3.dp))
                Text(hint, color = Accent, fontSize = 10.5.sp)
            }
        }
        Text(
            "⋯", Modifier.padding(start = 6.dp).clip(RoundedCornerShape(6.dp)).clickable(onClick = onEdit)
                .padding(horizontal = 4.dp, vertical = 2.dp),
            color = InkFaint, fontSize = 12.sp,
        )
    }
}

/** 编辑一个工作群：名字 + 成员勾选；旧群可以删。 */
@Composable
private fun GroupEditDialog(
    group: WorkGroup,
    isNew: Boolean,
    agents: List<Agent>,
    onSave: (WorkGroup) -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    // All three states are keyed on group.id, so opening a different group resets the fields,
    // while new compositions for the same group keep the edits.
    var name by remember(group.id) { mutableStateOf(group.name) }
    var members by remember(group.id) { mutableStateOf(group.memberIds) }
    var confirmDelete by remember(group.id) { mutableStateOf(false) }

    // While confirmDelete is set, the confirmation replaces the edit form, and the return skips
    // drawing the form. Cancelling brings the form back with its edits intact, because that state
    // is held above.
    if (confirmDelete) {
        AppDialog(
            onDismiss = { confirmDelete = false },
            confirmButton = { TextButton(onClick = onDelete) { Text("删掉", color = Danger) } },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("取消") } },
            title = ComposableSingletonsWorkbenchScreen.deleteGroupTitle,
            body = ComposableSingletonsWorkbenchScreen.deleteGroupText,
        )
        return
    }
    // Save copies the original group with the current name and member list, so any other fields of
    // the group carry over unchanged.
    AppDialog(
        onDismiss = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSave(group.copy(name = name, memberIds = members)) }) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text(if (isNew) "新建工作群" else "工作群", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Ink) },
        body = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it.replace("\n", "") },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("群名") },
                    singleLine = true,
                )
                Spacer(Modifier.height(12.dp))
                Text("成员（${members.size} 人，至少要两个人）", color = InkFaint, fontSize = 11.sp)
                Spacer(Modifier.height(6.dp))
                // on is read when the row is composed, so a tap removes the id if it was ticked
                // and adds it otherwise.
                agents.forEach { a ->
                    val on = a.id in members
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(9.dp))
                            .clickable { members = if (on) members - a.id else members + a.id }
                            .padding(horizontal = 6.dp, vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            Modifier.size(18.dp).clip(RoundedCornerShape(5.dp))
                                .background(if (on) Accent else androidx.compose.ui.graphics.Color.Transparent)
                                .border(1.dp, if (on) Accent else Line, RoundedCornerShape(5.dp)),
                            contentAlignment = Alignment.Center,
                        ) { if (on) LeziIcon("check", 12.dp, OnAccent, 2.2f) }
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text(a.name, color = Ink, fontSize = 13.5.sp)
                            if (a.duty.isNotBlank()) {
                                Text(a.duty, color = InkFaint, fontSize = 10.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                    }
                }
                // Delete is offered only for a group that already exists in groups.
                if (!isNew) {
                    Spacer(Modifier.height(10.dp))
                    Box(Modifier.fillMaxWidth().height(1.dp).background(LineFaint))
                    Text(
                        "删掉这个群",
                        Modifier.padding(top = 8.dp).clip(RoundedCornerShape(8.dp))
                            .clickable { confirmDelete = true }
                            .padding(horizontal = 6.dp, vertical = 8.dp),
                        color = Danger, fontSize = 13.sp,
                    )
                }
            }
        },
    )
}

/** 没有对话时的右栏：一句话 + 开一场。 */
@Composable
fun EmptyChatPane(onNewSession: () -> Unit) {
    // The prompt and button are centred both ways on a PaperSink background.
    Column(
        Modifier.fillMaxSize().background(PaperSink).padding(horizontal = 28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("还没有打开的对话", color = Ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(6.dp))
        Text(
            "不打开任何一章也能聊：开一场，聊完再去看稿子。",
            color = InkFaint, fontSize = 11.5.sp, lineHeight = 18.sp,
        )
        Spacer(Modifier.height(16.dp))
        Text(
            "＋ 开一场新对话",
            Modifier.clip(RoundedCornerShape(10.dp)).border(1.dp, AccentEdge, RoundedCornerShape(10.dp))
                .pressable(onClick = onNewSession)
                .padding(horizontal = 16.dp, vertical = 9.dp),
            color = Accent, fontSize = 13.sp, fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * 对话的「⋯」菜单：改名、挂作品 / 摘出作品、压缩上下文、移到回收站。
 * 改名与挂作品各自再开一层对话框。
 */
@Composable
fun SessionMenu(
    session: Session,
    books: List<Book>,
    workspaceName: String,
    onRename: (String) -> Unit,
    onAttach: (String) -> Unit,
    onDetach: () -> Unit,
    onDelete: () -> Unit,
    onCompact: () -> Unit,
    onDismiss: () -> Unit,
) {
    // 0 = the menu, 1 = rename, 2 = pick a book.
    var step by remember(session.id) { mutableStateOf(0) }
    // step is keyed on session.id, so the menu for another session always starts at step 0.
    when (step) {
        // The draft starts from the current title. Save with a blank draft closes the whole menu
        // through onDismiss, while cancel only goes back to step 0.
        1 -> {
            var draft by remember(session.id) { mutableStateOf(session.title) }
            AppDialog(
                onDismiss = onDismiss,
                confirmButton = {
                    // A blank name is not saved; the title is the only way to tell sessions apart.
                    TextButton(onClick = { if (draft.isNotBlank()) onRename(draft.trim()) else onDismiss() }) { Text("保存") }
                },
                dismissButton = { TextButton(onClick = { step = 0 }) { Text("取消") } },
                title = ComposableSingletonsWorkbenchScreen.renameTitle,
                body = {
                    OutlinedTextField(
                        value = draft, onValueChange = { draft = it.replace("\n", "") },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("对话名") },
                        singleLine = true,
                    )
                },
            )
        }
        // Dismissing the picker returns to the menu, not out of it; choosing a book calls onAttach
        // with that book's id.
        2 -> BookPickerDialog(books, "还没有作品。先去书架建一本，回来就能挂上。", onAttach, { step = 0 })
        else -> AppDialog(
            onDismiss = onDismiss,
            confirmButton = ComposableSingletonsWorkbenchScreen.conversationDialogEmpty,
            title = ComposableSingletonsWorkbenchScreen.conversationTitle,
            body = {
                Column {
                    Text(
                        session.title.ifBlank { "未名对话" },
                        color = InkSoft, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(8.dp))
                    MenuRow("改名字", "这场对话在列表里叫什么") { step = 1 }
                    // With no book attached, only "attach" is offered; with one, "swap" and
                    // "detach" appear, and the swap row names the current book.
                    if (workspaceName.isBlank()) {
                        MenuRow("挂一个作品", "挂上之后它能翻章节、找伏笔") { step = 2 }
                    } else {
                        MenuRow("换一个作品", "现在在《$workspaceName》里") { step = 2 }
                        MenuRow("摘出作品", "对话还在，只是不再读这本书", onClick = onDetach)
                    }
                    MenuRow("压缩一次", "把前面聊过的收成一段摘要", onClick = onCompact)
                    MenuRow("移到回收站", "随时能还原", danger = true, onClick = onDelete)
                }
            },
        )
    }
}

/**
 * The label takes the free width and the sub text is cut to one line on the right; danger draws
 * the label in Danger.
 */
@Composable
private fun MenuRow(label: String, sub: String, danger: Boolean = false, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), color = if (danger) Danger else Ink, fontSize = 13.5.sp)
        Text(sub, color = InkFaint, fontSize = 10.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** 挑一本书把对话挂上去；书架空时只给一句提示。 */
@Composable
fun BookPickerDialog(
    books: List<Book>,
    emptyText: String,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // A tap on a book calls onPick with its id and does not call onDismiss itself, so closing the
    // dialog is left to the caller.
    AppDialog(
        onDismiss = onDismiss,
        confirmButton = ComposableSingletonsWorkbenchScreen.attachWorkDialogEmpty,
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = ComposableSingletonsWorkbenchScreen.attachWorkTitle,
        body = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                if (books.isEmpty()) {
                    Text(emptyText, color = InkSoft, fontSize = 13.sp, lineHeight = 20.sp)
                } else {
                    books.forEach { b ->
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(11.dp))
                                .clickable { onPick(b.id) }
                                .padding(horizontal = 6.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            LeziIcon("book", 16.dp, InkSoft, 1.6f)
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Text(b.name, color = Ink, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                // Each book shows its word label and how many chapters it holds.
                                Text("${b.wordLabel} · ${b.chapters.size} 章", color = InkFaint, fontSize = 11.sp)
                            }
                        }
                    }
                }
            }
        },
    )
}
