/*
 * Shows a trash list where deleted items wait until a person restores or purges them; nothing here
 * empties it on a timer. TrashScreen gets the list and four callbacks from its caller and never
 * changes the list itself. Its only state is which item is waiting for purge confirmation and
 * whether the empty-all dialog is open. Each row is drawn by TrashRow: restore goes straight to
 * onRestore, but purge only records the item. onPurge and onEmptyAll run only from a dialog's
 * confirm button, after that dialog's state has been cleared.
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.data.TrashItem
import com.daltedex.novel.ui.theme.Accent
import com.daltedex.novel.ui.theme.AccentEdge
import com.daltedex.novel.ui.theme.Danger
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.InkFaint
import com.daltedex.novel.ui.theme.Line
import com.daltedex.novel.ui.theme.LineFaint
import com.daltedex.novel.ui.theme.Paper
import com.daltedex.novel.ui.theme.PaperCard

/**
 * 回收站 —— 被删的东西先落到这里，不会自己清空；什么时候清，由人决定。
 *
 * 要清只能由人亲手点「清空」或「彻底删除」，而且清之前会再问一次，说清楚会失去什么。
 */
@Composable
fun TrashScreen(
    items: List<TrashItem>,
    onBack: () -> Unit,
    onRestore: (TrashItem) -> Unit,
    onPurge: (TrashItem) -> Unit,
    onEmptyAll: () -> Unit,
) {
    // A null value means no purge dialog is shown. A non-null value is the item whose confirmation
    // dialog is open below the Column, and it stays set until confirm, cancel or dismiss sets it
    // back to null.
    var pendingPurge by remember { mutableStateOf<TrashItem?>(null) }
    // Opens the empty-all dialog; only the 清空 button in the top bar sets it to true.
    var showEmptyAll by remember { mutableStateOf(false) }
    // 列表变了才重取当前时刻，同一批条目的「多久以前」按同一个时刻算
    val now = remember(items) { System.currentTimeMillis() }

    // Both the list branch and the empty branch use weight(1f), so whichever one is shown fills
    // the height left under the top bar.
    Column(
        Modifier.fillMaxSize().background(Paper),
    ) {
        // 顶栏
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().padding(start = 18.dp, top = 18.dp, end = 18.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Modifier order matters here: clip comes before clickable so the ripple follows the
            // rounded shape, and padding comes after clickable so the padded area is also
            // tappable.
            Text("←", fontSize = 18.sp, color = Ink,
                modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onBack)
                    .padding(horizontal = 6.dp, vertical = 2.dp))
            Spacer(Modifier.width(9.dp))
            // This column takes the leftover width, which keeps the 清空 button pinned to the right
            // edge even when the subtitle wraps.
            Column(Modifier.weight(1f)) {
                Text("回收站", fontSize = 16.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.8.sp, color = Ink)
                Spacer(Modifier.height(5.dp))
                Text(
                    "删掉的东西先落到这里，不会自动清空 —— 什么时候清由你决定。",
                    fontSize = 10.5.sp, lineHeight = 15.sp, color = InkFaint,
                )
            }
            // 清空只说一声，真正动手前再问一次。
            if (items.isNotEmpty()) {
                // The button is hidden when the list is empty, so the empty-all dialog can never
                // show a count of zero.
                Spacer(Modifier.width(9.dp))
                Text("清空", fontSize = 12.sp, color = Danger,
                    modifier = Modifier.clip(RoundedCornerShape(8.dp))
                        .border(1.dp, Line, RoundedCornerShape(8.dp)).clickable { showEmptyAll = true }
                        .padding(horizontal = 9.dp, vertical = 4.dp))
            }
        }

        if (items.isEmpty()) {
            Box(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 30.dp), contentAlignment = Alignment.Center) {
                Text(
                    "回收站是空的。\n在详情页删掉的作品、章节、大纲节点，以及删掉的 AI 会话，都会先落到这里，随时能捞回来。",
                    color = InkFaint, fontSize = 12.5.sp, lineHeight = 22.sp,
                )
            }
        } else {
            // navigationBarsPadding sits on the list itself, so the last rows and the footer can
            // scroll clear of the navigation bar.
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth().navigationBarsPadding(),
                contentPadding = PaddingValues(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 12.dp),
            ) {
                // Keys must be unique across all items and must also differ from the footer key
                // "foot", or LazyColumn throws. Stable keys let a restored or purged row leave the
                // list without other rows taking over its state.
                items(items, key = { it.key }) { item ->
                    TrashRow(
                        item = item,
                        ago = agoLabel(item.deletedAt, now),
                        onRestore = { onRestore(item) },
                        onPurge = { pendingPurge = item },
                    )
                }
                // The footer is an extra lazy item after the rows, so it scrolls with them instead
                // of staying fixed at the bottom.
                item("foot") { trashNote() }
            }
        }
    }

    // 单条彻底删除前的确认
    pendingPurge?.let { item ->
        AppDialog(
            onDismiss = { pendingPurge = null },
            title = {
                Text(
                    if (item.kind == TrashItem.Kind.Book) "彻底删除${item.title}？"
                    else "彻底删除「${item.title}」？",
                )
            },
            body = {
                Column {
                    // The when has no else branch, so it must cover every kind. Adding a new
                    // TrashItem.Kind will not compile until it gets a message here.
                    Text(
                        when (item.kind) {
                            TrashItem.Kind.Book ->
                                "这一步不可逆。正文、大纲设定、会话全部一起没，回收站里也不会再留。"
                            TrashItem.Kind.Chapter ->
                                "这一章会从库里抹掉，回收站里也不会再留。它只带走它自己 —— 别的章一个字不动。"
                            TrashItem.Kind.Doc ->
                                "连同它下面还压着的那几项，会一起从库里抹掉。结构也没了 —— 这不是「清空」，是「拆掉」。"
                            TrashItem.Kind.Session ->
                                "这场会话和里面的消息会从库里抹掉，回收站里也不会再留。作品本身不受影响。"
                        },
                        fontSize = 13.sp, lineHeight = 20.sp, color = Ink,
                    )
                    // Only a Book purge gets this second note, because the other messages do not
                    // touch inspirations.
                    if (item.kind == TrashItem.Kind.Book) {
                        Spacer(Modifier.height(10.dp))
                        Text(
                            "这本书名下的灵感不会被删 —— 它们会退回「未归属」，仍然留在灵感箱里。",
                            fontSize = 11.5.sp, lineHeight = 17.sp, color = InkFaint,
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { pendingPurge = null; onPurge(item) }) {
                    // Icon and label are both tinted Danger, so the confirm button looks different
                    // from the plain 取消 button.
                    LeziIcon("trash", 13.dp, Danger); Spacer(Modifier.width(4.dp))
                    Text("彻底删除", color = Danger)
                }
            },
            dismissButton = { TextButton(onClick = { pendingPurge = null }) { Text("取消") } },
        )
    }

    // The count in this dialog reads items.size on every recomposition. If the list shrinks from 3
    // to 2 while the dialog is open, both texts change to 2. onEmptyAll receives no list, so the
    // caller decides what gets emptied.
    if (showEmptyAll) {
        AppDialog(
            onDismiss = { showEmptyAll = false },
            title = { Text("把回收站清空？", fontWeight = FontWeight.Normal) },
            body = {
                Text(
                    "会把回收站里的 ${items.size} 条全部彻底删除，不可恢复。它们名下的灵感会退回「未归属」，不会跟着消失。",
                    fontSize = 13.sp, lineHeight = 20.sp, color = Ink,
                )
            },
            confirmButton = {
                TextButton(onClick = { showEmptyAll = false; onEmptyAll() }) {
                    // The confirm label repeats the number, for example 清空 3 条, so the person sees
                    // how much will go before tapping.
                    Text("清空 ${items.size} 条", color = Danger)
                }
            },
            dismissButton = { TextButton(onClick = { showEmptyAll = false }) { Text("取消") } },
        )
    }
}

/**
 * Draws one trash entry as a card with title, age, source and two actions. Book entries get an
 * accent-tinted background and edge, and every other kind gets PaperCard and Line. The caller's
 * modifier is applied first, before the row's own sizing and styling.
 */
@Composable
internal fun TrashRow(
    item: TrashItem,
    ago: String,
    onRestore: () -> Unit,
    onPurge: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The bottom padding is applied before clip, so the 8dp gap between cards stays outside the
    // clipped background and border. The last padding is the card's inner spacing.
    Column(
        modifier
            .fillMaxWidth().padding(bottom = 8.dp)
            .clip(RoundedCornerShape(13.dp))
            .background(if (item.kind == TrashItem.Kind.Book) Accent.copy(alpha = 0.08f) else PaperCard)
            .border(1.dp, if (item.kind == TrashItem.Kind.Book) AccentEdge else Line, RoundedCornerShape(13.dp))
            .padding(horizontal = 13.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) with a single ellipsized line lets a long title shrink, so the age label
            // beside it is never pushed out of the row.
            Text(item.title, fontSize = 14.5.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis, color = Ink, modifier = Modifier.weight(1f))
            Spacer(Modifier.width(8.dp))
            Text(ago, fontSize = 11.sp, color = InkFaint)
        }
        Spacer(Modifier.height(4.dp))
        // The source line has no maxLines limit, so a long source wraps onto extra lines.
        Text(item.source, fontSize = 11.5.sp, color = InkFaint)
        Spacer(Modifier.height(11.dp))
        Box(Modifier.fillMaxWidth().height(1.dp).background(LineFaint))
        Spacer(Modifier.height(9.dp))
        // Neither button asks for confirmation here; the purge confirmation lives in TrashScreen,
        // so any other caller of TrashRow must add its own.
        Row(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
            Text("还原", fontSize = 12.5.sp, color = Accent,
                modifier = Modifier.clip(RoundedCornerShape(8.dp))
                    .border(1.dp, AccentEdge, RoundedCornerShape(8.dp)).clickable(onClick = onRestore)
                    .padding(horizontal = 13.dp, vertical = 5.dp))
            Text("彻底删除", fontSize = 12.5.sp, color = Danger,
                modifier = Modifier.clip(RoundedCornerShape(8.dp))
                    .border(1.dp, Line, RoundedCornerShape(8.dp)).clickable(onClick = onPurge)
                    .padding(horizontal = 13.dp, vertical = 5.dp))
        }
    }
}
