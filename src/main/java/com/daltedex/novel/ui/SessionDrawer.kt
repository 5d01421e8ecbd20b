/*
 * Draws the sessions panel for one book: a header with the book name, a session count and a plus
 * button, a scrolling list of session cards, and a footer button that also starts a new session.
 * Two local state values drive the dialogs. Tapping a card's "⋯" sets menuSession, and choosing
 * rename in that menu clears it and sets renameSession. Every change leaves through the callbacks,
 * and this code never edits a Book or Session itself. Each SessionCard shares one "now" timestamp
 * for its relative-time label.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.data.Agent
import com.daltedex.novel.data.Book
import com.daltedex.novel.data.Session
import com.daltedex.novel.data.agentById
import com.daltedex.novel.ui.theme.Accent
import com.daltedex.novel.ui.theme.AccentEdge
import com.daltedex.novel.ui.theme.AccentSoft
import com.daltedex.novel.ui.theme.Danger as dangerColor
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.InkFaint
import com.daltedex.novel.ui.theme.InkSoft
import com.daltedex.novel.ui.theme.LineFaint

// 「会话」面板:卡片带消息数 / 摘要 / 相对时间;
// 点一条继续聊,「⋯」可改名 / 移到回收站。

@Composable
fun SessionDrawer(
    book: Book,
    agents: List<Agent>,
    currentSessionId: String?,
    onNewSession: () -> Unit,
    onOpenSession: (String) -> Unit,
    onRenameSession: (String, String) -> Unit,
    onRemoveSession: (String) -> Unit
) {
    // The session whose "⋯" menu is open; null means no menu dialog is shown.
    var menuSession by remember { mutableStateOf<Session?>(null) }
    // The session being renamed; it is set only from the menu's rename row, after that row clears
    // menuSession.
    var renameSession by remember { mutableStateOf<Session?>(null) }
    // This is re-read only when book.sessionsRaw changes, so every card measures its age against
    // the same instant, and the age labels stay fixed across other recompositions.
    val now = remember(book.sessionsRaw) { System.currentTimeMillis() }

    Column(Modifier.fillMaxSize()) {
        // 头: 会话 / 《书》· N 条 · [+]
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().padding(start = 18.dp, top = 18.dp, end = 18.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text("会话", color = Ink, fontSize = 16.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.8.sp)
                Spacer(Modifier.height(5.dp))
                // The count comes from book.sessions, the same list the LazyColumn shows, so the
                // header and the list agree.
                Text("《${book.name}》· 选一条继续 · ${book.sessions.size} 条", color = InkFaint, fontSize = 10.5.sp, lineHeight = 15.sp)
            }
            Spacer(Modifier.width(10.dp))
            // This header button calls onNewSession, just as the footer row does.
            Box(
                Modifier.clip(RoundedCornerShape(9.dp)).border(1.dp, AccentEdge, RoundedCornerShape(9.dp))
                    .clickable(onClick = onNewSession).padding(horizontal = 9.dp, vertical = 4.dp)
            ) {
                LeziIcon("plus", 15.dp, Accent)
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(LineFaint))

        // 会话卡片列表
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(12.dp)
        ) {
            if (book.sessions.isEmpty()) item(key = "empty") {
            }
            // Cards are keyed by session id so each card's state follows its session when the list
            // changes; LazyColumn requires these keys to be unique. A card is selected only when
            // its id equals currentSessionId, so a null id highlights no card.
            items(book.sessions, key = { it.id }) { s ->
                SessionCard(
                    session = s, agents = agents, selected = s.id == currentSessionId, now = now,
                    onClick = { onOpenSession(s.id) }, onMore = { menuSession = s }
                )
            }
        }

        // 底: + 新建会话
        Box(Modifier.fillMaxWidth().height(1.dp).background(LineFaint))
        // clickable comes before navigationBarsPadding, so the tap area also covers the
        // navigation-bar inset under the label.
        Box(
            Modifier.fillMaxWidth().clickable(onClick = onNewSession).navigationBarsPadding().padding(vertical = 16.dp),
            contentAlignment = Alignment.Center
        ) { Text("＋ 新建会话", color = Accent, fontSize = 13.5.sp) }
    }

    // 改名 · 留空不生效
    renameSession?.let { s ->
        var draft by remember(s.id) { mutableStateOf(s.title) }
        // draft above is remembered per s.id, so opening the dialog for another session starts
        // from that session's title. Save sends draft unchanged, even when blank, and then closes
        // the dialog; this code does not check for an empty name.
        AppDialog(
            onDismiss = { renameSession = null },
            confirmButton = { TextButton(onClick = { onRenameSession(s.id, draft); renameSession = null }) { Text("保存") } },
            dismissButton = { TextButton(onClick = { renameSession = null }) { Text("取消") } },
            title = { Text("改名字") },
            body = {
                Column {
                    // Newlines are stripped from every input, so a pasted "a\nb" becomes "ab" and
                    // the title stays on one line.
                    OutlinedTextField(
                        value = draft, onValueChange = { draft = it.replace("\n", "") },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("会话名") },
                        singleLine = true
                    )
                    Spacer(Modifier.height(10.dp))
                    Text("留空不会生效 —— 会话名是列表里唯一认得出这条的东西。", color = InkFaint,
                        fontSize = 11.sp, lineHeight = 17.sp)
                }
            }
        )
    }

    // ⋯ 菜单
    menuSession?.let { s ->
        AppDialog(
            onDismiss = { menuSession = null },
            confirmButton = { TextButton(onClick = { menuSession = null }) { Text("关闭") } },
            title = { Text(s.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            body = {
                Column {
                    // The menu is cleared before renameSession is set, so the rename dialog
                    // replaces the menu instead of opening on top of it.
                    SessionMenuRow("改名字", "这场会话在列表里叫什么") {
                        menuSession = null
                        renameSession = s
                    }
                    Spacer(Modifier.height(4.dp))
                    // The menu closes first, then only the id goes to onRemoveSession; the drawer
                    // keeps no other reference to the removed session.
                    SessionMenuRow("移到回收站", "随时能还原", danger = true) {
                        menuSession = null
                        onRemoveSession(s.id)
                    }
                }
            }
        )
    }
}

/**
 * One tappable menu line. The label takes the remaining width and the sub-text is cut to one line;
 * danger only switches the label colour to dangerColor.
 */
@Composable
private fun SessionMenuRow(label: String, sub: String, danger: Boolean = false, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick).padding(vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, Modifier.weight(1f), color = if (danger) dangerColor else Ink, fontSize = 13.5.sp)
        Text(sub, color = InkFaint, fontSize = 10.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Renders one session as a card: a title row with message count and "⋯", an optional preview, then
 * an age and agent line. Tapping the card calls onClick, and tapping "⋯" calls onMore without
 * triggering onClick.
 */
@Composable
internal fun SessionCard(
    session: Session, agents: List<Agent>, selected: Boolean, now: Long,
    onClick: () -> Unit, onMore: () -> Unit
) {
    // When unselected, both bg and edge are transparent rather than removed, so the 1dp border is
    // still drawn and the card keeps the same size in both states.
    val bg = if (selected) AccentSoft else Color.Transparent
    val edge = if (selected) AccentEdge else Color.Transparent
    // padding(bottom = 4.dp) comes before clip and background, so it makes an unpainted gap
    // between cards.
    Column(
        Modifier.fillMaxWidth().padding(bottom = 4.dp).clip(RoundedCornerShape(11.dp))
            .background(bg).border(1.dp, edge, RoundedCornerShape(11.dp))
            .clickable(onClick = onClick).padding(horizontal = 11.dp, vertical = 13.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(session.title, Modifier.weight(1f), color = Ink, fontSize = 13.5.sp, fontWeight = FontWeight.Medium,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.width(8.dp))
            Text("${session.messages.size} 条", color = InkFaint, fontSize = 10.sp)
            Text(
                "⋯", Modifier.padding(start = 6.dp).clip(RoundedCornerShape(6.dp)).clickable(onClick = onMore)
                    .padding(horizontal = 4.dp, vertical = 2.dp), color = InkFaint, fontSize = 12.sp
            )
        }
        // The preview is shown only when non-empty, with a leading "…" and at most two lines.
        if (session.preview.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Text("…${session.preview}", color = InkSoft, fontSize = 11.5.sp, lineHeight = 19.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.height(7.dp))
        // The agent is looked up by the session's resolved id; with no match, the label falls back
        // to "AI".
        val name = agents.agentById(session.resolvedAgentId())?.name ?: "AI"
        val ago = agoLabel(session.createdAt, now)
        // An empty agoLabel result drops the separator, so the line reads just "AI" instead of " ·
        // AI".
        Text(if (ago.isNotEmpty()) "$ago · $name" else name, color = InkFaint, fontSize = 10.sp)
    }
}
