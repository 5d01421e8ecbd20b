/*
 * Renders one session's chat pane: a header with the title, workspace and group hint and
 * navigation buttons, then the message list, then a composer, plus a session menu and a book
 * picker shown as dialogs. Auto-scroll hangs on the pinnedToBottom flag. Each start or stop of a
 * scroll gesture sets it from atBottom. Entering a session, sending, or tapping the jump button
 * sets it to true. While it is true, effects keyed on message count, last message length and
 * keyboard visibility scroll to the end. Actions go to WorkspaceActions with session.id.
 * ChatComposer keeps the draft and clears it only when a send is accepted.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.data.Book
import com.daltedex.novel.data.Message
import com.daltedex.novel.data.Session
import com.daltedex.novel.ui.theme.Accent
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.InkFaint
import com.daltedex.novel.ui.theme.InkSoft
import com.daltedex.novel.ui.theme.Line
import com.daltedex.novel.ui.theme.OnAccent
import com.daltedex.novel.ui.theme.Paper
import com.daltedex.novel.ui.theme.PaperSink
import com.daltedex.novel.ui.theme.bodyTextStyle
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first

/**
 * 中栏 = 对话的主视图。
 *
 * 进入对话默认落在最新一条；如果已经在底部，后续回复保持跟随；
 * 只有用户手动离开底部浏览历史时，才不再自动拉走。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun WorkbenchChatPane(
    session: Session?,
    books: List<Book>,
    workspaceName: String,
    /**
     * 当前对话所在群的名字：非空时在顶部工作区提示后面标「群「X」」。
     * 这里只标、不新增按钮。
     */
    groupName: String = "",
    /**
     * 群成员。至少两人时在提示条上标人数，输入框占位也会提示可以 @ 人。
     */
    groupMembers: List<String> = emptyList(),
    /**
     * 点名唤某个成员发言；null = 这一屏不提供。
     */
    onCallMember: ((String) -> Unit)? = null,
    busy: Boolean,
    aiReady: Boolean,
    workspace: WorkspaceActions,
    onNotify: (String) -> Unit,
    onNewSession: () -> Unit,
    onOpenStudio: () -> Unit,
    onShowSessions: (() -> Unit)? = null,
    onShowStaff: (() -> Unit)? = null,
    onPrevSession: (() -> Unit)? = null,
    onNextSession: (() -> Unit)? = null,
    prevEnabled: Boolean = true,
    nextEnabled: Boolean = true,
) {
    // With no session only the empty pane is composed and the function returns, so none of the
    // state below, nor the menu or picker dialogs, exists in that case.
    if (session == null) { EmptyChatPane(onNewSession); return }
    val clipboard = LocalClipboardManager.current
    val menuOpen = remember { mutableStateOf(false) }
    // Shared by the header hint, the composer's attach link and the picker dialog at the end; any
    // of the first two opens it and the dialog's callbacks close it.
    val pickerOpen = remember { mutableStateOf(false) }
    // A blank name counts as no workspace; this one flag picks the hint colour and wording, the
    // empty-session text and the composer's status row.
    val noWorkspace = workspaceName.isBlank()

    Column(
        Modifier.fillMaxSize()
            .background(PaperSink)
            .navigationBarsPadding()
            .imePadding(),
    ) {
        // 顶部：会话名 + 一条克制的工作区提示
        //   有书 → 小号文字「在《书名》里」
        //   没书 → 同一位置变成「挂一个作品」，点了打开选书
        // 绑了群再接上群名（和人数）。
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, top = 10.dp, end = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 会话切换入口：有回调才出现，传 null 不占位。
            if (onShowSessions != null) {
                Box(
                    Modifier.size(26.dp).clip(RoundedCornerShape(7.dp))
                        .clickable(onClick = onShowSessions),
                    contentAlignment = Alignment.Center,
                ) { LeziIcon("chev", size = 12.dp, tint = InkFaint, stroke = 1.8f, rotate = 180f) }
                Spacer(Modifier.width(2.dp))
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                // 当前会话名；未命名时给一个中文名字，不露 id。
                Text(
                    session.title.ifBlank { "未名对话" },
                    color = Ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(3.dp))
                Row(
                    Modifier.clip(RoundedCornerShape(6.dp))
                        .clickable { pickerOpen.value = true }
                        .padding(horizontal = 2.dp, vertical = 1.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    LeziIcon("folder", size = 11.dp, tint = if (noWorkspace) Accent else InkFaint, stroke = 1.7f)
                    Spacer(Modifier.width(4.dp))
                    Text(
                        buildString {
                            // Example: workspace "A", group "G" with 3 members gives 在《A》里 · 群「G」
                            // 3 人; with one member the count is dropped, and a blank group name
                            // drops the whole group suffix.
                            append(if (noWorkspace) "挂一个作品" else "在《$workspaceName》里")
                            // 群标注：绑了群才接后缀，单人对话不变。
                            if (groupName.isNotBlank()) {
                                append(" · 群「").append(groupName).append("」")
                                if (groupMembers.size >= 2) append(" ").append(groupMembers.size).append(" 人")
                            }
                        },
                        color = if (noWorkspace) Accent else InkFaint,
                        fontSize = 10.5.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // ↑↓ 翻会话：不可用时图标变淡，点了也不响应。
            if (onPrevSession != null) {
                // pointerInput is keyed on prevEnabled so the tap detector restarts when it
                // changes; otherwise the running detector would keep the flag it captured at
                // start.
                Box(
                    Modifier.size(26.dp).clip(RoundedCornerShape(7.dp))
                        .pointerInput(prevEnabled) {
                            detectTapGestures { if (prevEnabled) onPrevSession() }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    LeziIcon(
                        "chev", size = 12.dp,
                        tint = if (prevEnabled) InkSoft else InkFaint.copy(alpha = 0.3f),
                        stroke = 1.9f, rotate = 270f,
                    )
                }
                Spacer(Modifier.width(2.dp))
            }
            if (onNextSession != null) {
                // Same pattern as the previous button, keyed on nextEnabled for the same reason.
                Box(
                    Modifier.size(26.dp).clip(RoundedCornerShape(7.dp))
                        .pointerInput(nextEnabled) {
                            detectTapGestures { if (nextEnabled) onNextSession() }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    LeziIcon(
                        "chev", size = 12.dp,
                        tint = if (nextEnabled) InkSoft else InkFaint.copy(alpha = 0.3f),
                        stroke = 1.9f, rotate = 90f,
                    )
                }
                Spacer(Modifier.width(4.dp))
            }
            // 岗位花名册入口。
            if (onShowStaff != null) {
                Box(
                    Modifier.size(26.dp).clip(RoundedCornerShape(7.dp))
                        .clickable(onClick = onShowStaff),
                    contentAlignment = Alignment.Center,
                ) { LeziIcon("chev", size = 12.dp, tint = InkFaint, stroke = 1.8f) }
            }
            // 更多：打开会话菜单。
            Box(
                Modifier.size(30.dp).clip(RoundedCornerShape(8.dp)).pointerInput(Unit) {
                    // Keyed on Unit so it never restarts; it only writes the menuOpen state
                    // object, so it needs no fresh capture.
                    detectTapGestures { menuOpen.value = true }
                },
                contentAlignment = Alignment.Center,
            ) { LeziIcon("more", size = 15.dp, tint = InkSoft, stroke = 1.7f) }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(Line))

        // 消息区
        // 跟随规则按用户意图走：滚动时看最后一屏是否真的在底部，决定后续回复是继续跟随，还是保持停留。
        val listState = rememberSaveable(session.id, saver = LazyListState.Saver) { LazyListState() }
        // The list state above is keyed by session.id, so every session gets its own saved scroll
        // position; these two values become effect keys so that new messages and text growing in
        // the last message both trigger a follow-scroll.
        val messagesSize = session.messages.size
        val lastMessageLength = session.messages.lastOrNull()?.text?.length ?: 0
        // Starts true for each session id and is not saved, so recreating the pane resumes
        // following.
        val pinnedToBottom = remember(session.id) { mutableStateOf(true) }
        // derivedStateOf recomputes only when layout info changes, and consumers see changes only
        // when the Boolean flips.
        val atBottom by remember(listState) {
            derivedStateOf {
                val info = listState.layoutInfo
                val last = info.visibleItemsInfo.lastOrNull()
                // The item count includes the tail spacer, so with 5 messages there are 6 items
                // and this is true only once index 5, the spacer, is visible; an empty layout also
                // counts as bottom.
                last == null || last.index >= info.totalItemsCount - 1
            }
        }
        LaunchedEffect(listState) {
            // Fires when collection starts and on each start or stop of scrolling, so the flag
            // ends up reflecting where the user let go of the list.
            snapshotFlow { listState.isScrollInProgress }.collect {
                pinnedToBottom.value = atBottom
            }
        }
        // Read here so the follow effect below re-runs when the keyboard opens and the list
        // viewport shrinks.
        val imeVisible = WindowInsets.isImeVisible
        LaunchedEffect(
            session.id,
        ) {
            // 进入会话：等列表有了条目，直接跳到末项。
            snapshotFlow { listState.layoutInfo.totalItemsCount }.first { it > 0 }
            // The index past the end is used to land on the last item without counting items.
            listState.scrollToItem(Int.MAX_VALUE)
            pinnedToBottom.value = true
        }
        // 只有跟随状态下，新增消息、末条文本追加或键盘弹起才继续滚到最后一条。
        LaunchedEffect(messagesSize, lastMessageLength, imeVisible) {
            // Returns early when the user has scrolled away, so incoming replies do not pull them
            // back.
            if (messagesSize == 0 || !pinnedToBottom.value) return@LaunchedEffect
            // Index messagesSize is the tail spacer, which comes after the messages; with 3
            // messages that is index 3, so the last message is shown in full.
            listState.scrollToItem(messagesSize)
        }
        // Without messages the list is not composed, so listState has no items and the entry
        // effect stays waiting.
        if (session.messages.isEmpty()) {
            // 空会话：只一行提示打底，不加欢迎卡。
            Column(
                Modifier.weight(1f).fillMaxWidth().padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start,
            ) {
                Text("说点什么开始", color = Ink, fontSize = 13.5.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(6.dp))
                Text(
                    if (noWorkspace) "它现在读不到任何稿子 —— 挂一个作品之后，它就能翻章节、找伏笔了。"
                    else "它不会自己动你的稿子 —— 要写进去的时候会先摊一张卡，你点了才写。",
                    color = InkFaint, fontSize = 11.5.sp, lineHeight = 18.sp,
                )
            }
        } else {
            val scope = rememberCoroutineScope()
            Box(Modifier.weight(1f).fillMaxWidth()) {
                LazyColumn(
                    Modifier.fillMaxSize(), listState,
                    contentPadding = PaddingValues(start = 10.dp, end = 10.dp, top = 12.dp, bottom = 10.dp),
                ) {
                    // Stable keys let items keep their state when the list changes; see messageKey
                    // for how each key is formed.
                    itemsIndexed(session.messages, key = { index, message -> messageKey(index, message) }) { idx, message ->
                        with(WorkbenchChatMessageItem(
                            session.messages, session.messages, busy, clipboard, onNotify, workspace, session, groupMembers, onCallMember,
                        )) { Content(idx) }
                    }
                    // This spacer is the scroll target for the follow-scroll and the item the
                    // bottom check needs to see.
                    item(key = "tail") { Spacer(Modifier.height(1.dp)) }
                }
                // 离开底部时给一个回到底部的按钮，点了恢复跟随。
                if (!atBottom) {
                    Box(
                        Modifier.align(Alignment.BottomEnd).padding(end = 14.dp, bottom = 14.dp)
                            .size(34.dp).clip(CircleShape).background(Ink)
                            .clickable {
                                // Pinning is set before the scroll starts so effects that run
                                // during it already follow.
                                pinnedToBottom.value = true
                                scope.launch { listState.scrollToItem(Int.MAX_VALUE) }
                            },
                        contentAlignment = Alignment.Center,
                    ) { LeziIcon("chev", size = 13.dp, tint = PaperSink, stroke = 2.0f, rotate = 90f) }
                }
            }
        }

        // onSend pins the list first so the reply is followed even if the user was reading
        // history; the Boolean from workspace.send tells the composer whether to clear the draft.
        ChatComposer(
            busy = busy, aiReady = aiReady, noWorkspace = noWorkspace,
            memberCount = groupMembers.size,
            onAttach = { pickerOpen.value = true },
            onSend = { text ->
                pinnedToBottom.value = true
                workspace.send(session.id, text, onNotify)
            },
            onGoConfig = onOpenStudio,
        )
    }

    if (menuOpen.value) {
        // The callbacks are positional, in the order rename, attach, detach, delete, compact,
        // dismiss; each closes the menu before acting.
        SessionMenu(
            session, books, workspaceName,
            { t ->
                menuOpen.value = false
                workspace.renameSession(session.id, t)
            },
            { bid ->
                menuOpen.value = false
                workspace.attachWorkspace(session.id, bid)
            },
            {
                menuOpen.value = false
                workspace.detachWorkspace(session.id)
            },
            {
                menuOpen.value = false
                workspace.deleteSession(session.id)
            },
            {
                menuOpen.value = false
                workspace.compactSession(session.id, onNotify)
            },
            { menuOpen.value = false },
        )
    }
    if (pickerOpen.value) {
        BookPickerDialog(
            books,
            "还没有作品。先去书架建一本，回来就能挂上。",
            { bid ->
                pickerOpen.value = false
                // attachWorkspace returns a Boolean; false leaves the picker closed and only shows
                // a notice.
                if (!workspace.attachWorkspace(session.id, bid)) onNotify("挂不上 —— 这本书好像不在了")
            },
            { pickerOpen.value = false },
        )
    }
}

/**
 * Messages with a positive at get a key from at, fromUser and by, for example at 42 from the user
 * by "x" gives a42-true-x. Others fall back to their position as i0, i1 and so on, which shifts if
 * items are inserted before them. The a and i prefixes keep the two forms apart from each other
 * and from the "tail" key.
 */
private fun messageKey(index: Int, message: Message): String =
    if (message.at > 0L) "a${message.at}-${message.fromUser}-${message.by}" else "i$index"

/**
 * 底栏：状态行 · 圆角输入框 · 圆形发送。状态行只在需要时占一行（没配好 AI / 没挂作品），
 * 平时不占地方。
 */
@Composable
private fun ChatComposer(
    busy: Boolean, aiReady: Boolean, noWorkspace: Boolean,
    memberCount: Int,
    onAttach: () -> Unit, onSend: (String) -> Boolean, onGoConfig: () -> Unit,
) {
    // The draft is held with plain remember, not keyed on any session, so it stays while the pane
    // remains composed and is lost when the pane is recreated.
    val input = remember { mutableStateOf(TextFieldValue("")) }
    val text = input.value.text
    // The send button and its colour both follow this one flag; whitespace-only text cannot be
    // sent.
    val canSend = !busy && aiReady && text.isNotBlank()
    Column(Modifier.fillMaxWidth()) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(Line))
        Column(
            Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
        ) {
            // 状态行：没 AI → 配通道入口；没挂作品 → 挂书入口。
            if (!aiReady) {
                Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("AI 还没接入 —— 先去配通道，配好这里就能用",
                        color = Accent, fontSize = 11.sp, lineHeight = 16.sp, modifier = Modifier.weight(1f))
                    Text("去配置", color = Accent, fontSize = 11.5.sp, fontWeight = FontWeight.Medium,
                        modifier = Modifier.clip(RoundedCornerShape(7.dp)).clickable(onClick = onGoConfig)
                            .padding(horizontal = 8.dp, vertical = 4.dp))
                }
            } else if (noWorkspace) {
                Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("还没挂作品 —— 它读不到稿子，只能当聊天用",
                        color = InkSoft, fontSize = 11.sp, lineHeight = 16.sp, modifier = Modifier.weight(1f))
                    Text("挂一本", color = Accent, fontSize = 11.5.sp, fontWeight = FontWeight.Medium,
                        modifier = Modifier.clip(RoundedCornerShape(7.dp)).clickable(onClick = onAttach)
                            .padding(horizontal = 8.dp, vertical = 4.dp))
                }
            }
            // 输入行
            Row(verticalAlignment = Alignment.Bottom) {
                // An edit that would take the text past 4000 characters is dropped whole rather
                // than cut down. For example, pasting 20 characters into 3990 changes nothing.
                BasicTextField(input.value,
                    onValueChange = { if (it.text.length <= 4000) input.value = it },
                    modifier = Modifier.weight(1f)
                        .heightIn(min = 42.dp, max = 132.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Paper)
                        .border(1.dp, if (text.isNotEmpty()) Accent.copy(alpha = 0.35f) else Line, RoundedCornerShape(14.dp))
                        .padding(horizontal = 12.dp, vertical = 11.dp),
                    textStyle = bodyTextStyle().copy(color = Ink, fontSize = 13.5.sp, lineHeight = 21.sp),
                    // 多行：回车换行，发送只走按钮。
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Default),
                    maxLines = 6,
                    cursorBrush = SolidColor(Accent),
                    decorationBox = { inner ->
                        if (text.isEmpty()) {
                            // 多人时占位提示可以 @ 人。
                            Text(
                                if (busy) "它在说 —— 等它说完"
                                else if (memberCount >= 2) "说句话，或 @ 谁 —— @ 谁就只有谁答"
                                else "说点什么…",
                                color = InkFaint, fontSize = 13.5.sp,
                            )
                        }
                        inner()
                    })
                Spacer(Modifier.width(8.dp))
                Box(
                    Modifier.size(42.dp).clip(CircleShape)
                        .background(if (canSend) Accent else Line)
                        .clickable(enabled = canSend) {
                            // The text is trimmed before sending, and the field clears only if
                            // onSend accepts it, so a rejected send keeps the draft; canSend is
                            // checked again here as well as through the enabled flag.
                            if (canSend && onSend(text.trim())) input.value = TextFieldValue("")
                        },
                    contentAlignment = Alignment.Center,
                ) { LeziIcon("send", size = 17.dp, tint = if (canSend) OnAccent else InkFaint, stroke = 1.8f) }
            }
        }
    }
}
