/*
 * Renders the inspiration inbox: a header with counts and a filter button, a dashed row for adding
 * a new entry, and a lazy list of cards, plus three dialogs for adding, filtering by owning book
 * and assigning an entry to a book. Entries and books come in as parameters, and every change goes
 * out through the callbacks. The screen keeps only UI state: which dialog is open, which entry is
 * being assigned, and the active filter. InspScreen derives the filtered list and the unassigned
 * count on each recomposition and hands each InspCard lambdas already bound to that entry's id.
 * The assign dialog is driven by ownTarget: a card sets it, and choosing a book calls onOwn and
 * clears it.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.data.Book
import com.daltedex.novel.data.InspItem
import com.daltedex.novel.ui.theme.Accent
import com.daltedex.novel.ui.theme.AccentEdge
import com.daltedex.novel.ui.theme.AccentSoft
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.InkFaint
import com.daltedex.novel.ui.theme.InkSoft
import com.daltedex.novel.ui.theme.Line
import com.daltedex.novel.ui.theme.LineFaint
import com.daltedex.novel.ui.theme.Paper

@Composable
fun InspScreen(
    insp: List<InspItem>,
    books: List<Book>,
    onAdd: (String) -> Unit,
    onOwn: (String, String) -> Unit,
    onOpenEdit: (String) -> Unit,
    onToDoc: (String) -> Unit,
    onToBody: (String) -> Unit,
    onArchive: (String) -> Unit,
    onNotify: (String) -> Unit
) {
    // Controls whether the add dialog is shown. The dialog's text state lives inside that branch,
    // so closing the dialog discards any draft.
    var showNewDialog by remember { mutableStateOf(false) }
    // Holds the id of the entry being assigned, and null while no assignment is in progress. A
    // non-null value alone opens the assign dialog further down.
    var ownTarget by remember { mutableStateOf<String?>(null) }
    var showFilterDialog by remember { mutableStateOf(false) }
    /**
     * 归属筛选。null = 全部灵感；空字符串 = 只看未归属的；否则是书 id。
     */
    var filterBookId by remember { mutableStateOf<String?>(null) }

    // Captured once and refreshed only when insp changes by equality. Relative age labels on the
    // cards therefore stay fixed between list updates instead of moving on every recomposition.
    val now = remember(insp) { System.currentTimeMillis() }
    // Recomputed on every recomposition. The "" branch uses isBlank, the same test as
    // unassignedCount and the card's owner lookup, so an entry whose bookId is only whitespace
    // also counts as unassigned.
    val filtered = when (val f = filterBookId) {
        null -> insp
        ""   -> insp.filter { it.bookId.isBlank() }
        else -> insp.filter { it.bookId == f }
    }
    // Always counted over the whole list, not the filtered one. The header, the filter dialog's
    // "unassigned" row and the assign dialog's footer all show this same number.
    val unassignedCount = insp.count { it.bookId.isBlank() }

    Column(Modifier.fillMaxSize().background(Paper)) {
        Row(
            Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 14.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                Text("灵感", color = Ink, fontSize = 21.sp,
                    fontWeight = FontWeight.Medium, letterSpacing = 1.sp)
                // The subtitle follows the filter mode. With no filter it shows the total and the
                // unassigned count. For a book filter it shows filtered.size, and a fallback name
                // when the selected book id is no longer in books.
                Text(
                    when (val f = filterBookId) {
                        null -> if (insp.isEmpty()) "还没记下东西"
                                else "${insp.size} 条 · $unassignedCount 条未归属"
                        ""   -> "$unassignedCount 条未归属"
                        else -> {
                            val bName = books.firstOrNull { it.id == f }?.name ?: "已删除的作品"
                            "${filtered.size} 条 · 归在《$bName》"
                        }
                    },
                    color = InkFaint, fontSize = 12.sp
                )
            }
            Spacer(Modifier.weight(1f))
            IconButton(onClick = { showFilterDialog = true }) {
                // Tinted with Accent whenever any filter is active, including the unassigned-only
                // filter.
                Text("≡", color = if (filterBookId != null) Accent else Ink,
                    fontSize = 19.sp)
            }
        }

        val lineColor = Line
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp)
                .clip(RoundedCornerShape(13.dp))
                .clickable { showNewDialog = true }
                .drawBehind {
                    // The dash intervals are raw pixels, 11 on and 9 off, and do not scale with
                    // dp. Only the stroke width and the corner radius are converted from dp.
                    drawRoundRect(
                        color = lineColor,
                        style = Stroke(width = 1.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(11f, 9f))),
                        cornerRadius = CornerRadius(13.dp.toPx())
                    )
                }
                .padding(horizontal = 15.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("记一句…", color = InkFaint, fontSize = 13.5.sp, modifier = Modifier.weight(1f))
            Text("＋", color = InkFaint, fontSize = 19.sp, fontWeight = FontWeight.Light)
        }

        LazyColumn(
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 14.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(11.dp)
        ) {
            // One placeholder item stands in for the list. It tells an empty inbox apart from a
            // filter that matches nothing, which only happens when insp is non-empty.
            if (filtered.isEmpty()) {
                item {
                    Column(Modifier.fillMaxWidth().padding(vertical = 60.dp),
                        horizontalAlignment = Alignment.CenterHorizontally) {
                        if (insp.isEmpty()) {
                            Text("灵感箱是空的。", color = InkFaint, fontSize = 13.sp)
                            Spacer(Modifier.height(6.dp))
                            Text("上面那一行随手记一句，先落地再说。", color = InkFaint, fontSize = 13.sp)
                        } else {
                            Text("这个筛选下没有条目。", color = InkFaint, fontSize = 13.sp)
                            Spacer(Modifier.height(6.dp))
                            Text("右上角「≡」切回「全部」。", color = InkFaint, fontSize = 13.sp)
                        }
                    }
                }
            } else {
                // Item keys must be unique within the list, so each InspItem id must be distinct.
                // An entry whose bookId names a book missing from books gets a null owner and is
                // shown exactly like an unassigned entry.
                items(filtered, key = { it.id }) { item ->
                    val owner = if (item.bookId.isBlank()) null
                                else books.firstOrNull { it.id == item.bookId }?.name
                    // onOwn does not call the parent directly. It sets ownTarget, which opens the
                    // assign dialog, and the chosen book is reported later through onOwn(target,
                    // bookId).
                    InspCard(item, owner, now,
                        onOpen = { onOpenEdit(item.id) },
                        onOwn = { ownTarget = item.id },
                        onToDoc = { onToDoc(item.id) },
                        onToBody = { onToBody(item.id) },
                        onArchive = { onArchive(item.id) }
                    )
                }
            }
        }
    }

    if (showNewDialog) {
        var newText by remember { mutableStateOf("") }
        // Blank or whitespace-only input triggers onNotify and leaves the dialog open. Otherwise
        // the text is passed to onAdd as typed, untrimmed, and the dialog closes.
        AppDialog(
            onDismiss     = { showNewDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    if (newText.isBlank()) onNotify("写一句再收")
                    else { onAdd(newText); showNewDialog = false }
                }) { Text("收下") }
            },
            dismissButton = {
                TextButton(onClick = { showNewDialog = false }) { Text("取消") }
            },
            title         = { Text("记一句") },
            body          = {
                Column {
                    Text("先落地，之后再决定归到哪部作品",
                        color = InkFaint, fontSize = 12.sp)
                    Spacer(Modifier.height(12.dp))
                    OutlinedTextField(
                        value = newText,
                        onValueChange = { newText = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("记一句…") }
                    )
                }
            }
        )
    }

    /**
     * 归属筛选对话框。行顺序:全部 → 未归属 → 各作品。
     */
    if (showFilterDialog) {
        // Every row sets filterBookId and closes the dialog in a single tap. The close button only
        // dismisses the dialog and leaves the current filter as it is.
        AppDialog(
            onDismiss     = { showFilterDialog = false },
            confirmButton = {
                TextButton(onClick = { showFilterDialog = false }) { Text("关闭") }
            },
            title         = { Text("筛选") },
            body          = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    val totalCount = insp.size
                    // The "all" row is active only when the filter is null, and the "unassigned"
                    // row only when it is the empty string. The two never conflict with a book row
                    // because book filters hold a book id.
                    FilterRow(label = "全部", count = totalCount, active = filterBookId == null) {
                        filterBookId = null; showFilterDialog = false
                    }
                    FilterRow(label = "未归属", count = unassignedCount, active = filterBookId == "") {
                        filterBookId = ""; showFilterDialog = false
                    }
                    if (books.isNotEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        Box(Modifier.fillMaxWidth().height(1.dp).background(LineFaint))
                        Spacer(Modifier.height(8.dp))
                        // Each book's count is a full scan of insp, so the work grows with the
                        // number of books times the number of entries. Books with zero entries
                        // still get a row.
                        books.forEach { b ->
                            val n = insp.count { it.bookId == b.id }
                            FilterRow(label = b.name, count = n, active = filterBookId == b.id) {
                                filterBookId = b.id; showFilterDialog = false
                            }
                        }
                    }
                }
            }
        )
    }

    // The dialog is keyed on a captured target id, so it stays tied to the entry that opened it
    // even if the list recomposes. Tapping outside clears ownTarget without calling onOwn.
    ownTarget?.let { target ->
        AppDialog(
            onDismiss      = { ownTarget = null },
            confirmButton  = {},
            title          = { Text("归入作品") },
            body           = {
                Column {
                    // The confirm slot is empty: choosing a row is the only way to assign. The
                    // dialog offers no row for removing an existing assignment.
                    if (books.isEmpty()) {
                        Text("书架还是空的，先新建一部作品。", color = InkSoft, fontSize = 13.sp)
                    } else {
                        // Tapping a book reports the pair (entry id, book id) through onOwn and
                        // closes the dialog by clearing ownTarget.
                        books.forEach { b ->
                            Row(Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(11.dp))
                                .clickable { onOwn(target, b.id); ownTarget = null }
                                .padding(horizontal = 6.dp, vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text("○", color = Accent, fontSize = 12.sp)
                                Spacer(Modifier.width(10.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(b.name, color = Ink, fontSize = 14.sp)
                                    Text("${b.wordLabel} · ${b.chapters.size} 章",
                                        color = InkFaint, fontSize = 11.sp)
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    Box(Modifier.fillMaxWidth().height(1.dp).background(LineFaint))
                    Spacer(Modifier.height(10.dp))
                    // Shows the unassigned count for the whole inbox, not for the current filter.
                    Text(
                        "现在箱子里有 $unassignedCount 条还没归属。灵感箱跨作品收集——想法刚冒出来时通常还不知道属于哪部书。",
                        color = InkFaint, fontSize = 11.sp, lineHeight = 18.sp
                    )
                }
            }
        )
    }
}

@Composable
private fun FilterRow(label: String, count: Int, active: Boolean, onClick: () -> Unit) {
    // Clip comes before clickable so the press ripple follows the rounded corners.
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label is kept to one line with an ellipsis, so long book names do not push the count
        // or the check mark off the row.
        Text(
            label,
            color = if (active) Accent else Ink,
            fontSize = 13.5.sp,
            modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis
        )
        Text("$count 条", color = InkFaint, fontSize = 11.sp)
        // Only the active row gets the check mark and its spacer, so inactive rows end at the
        // count.
        if (active) {
            Spacer(Modifier.width(8.dp))
            Text("✓", color = Accent, fontSize = 12.sp)
        }
    }
}

@Composable
fun InspCard(
    item: InspItem, ownerName: String?, now: Long,
    onOpen: () -> Unit, onOwn: () -> Unit,
    onToDoc: () -> Unit, onToBody: () -> Unit, onArchive: () -> Unit
) {
    // Modifier order matters here. Clip before clickable rounds the ripple, the border is drawn
    // around the full card, and padding is applied last so it sits inside the border.
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(13.dp))
            .clickable(onClick = onOpen)
            .border(1.dp, Line, RoundedCornerShape(13.dp))
            .padding(horizontal = 15.dp, vertical = 14.dp)
    ) {
        // The entry body is cut to five lines. The full text is reached through onOpen, which is
        // wired both to the card and to the open action.
        Text(item.text, color = Ink, fontSize = 14.sp, lineHeight = 24.sp,
            maxLines = 5, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(11.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The badge depends only on whether ownerName is null. That covers both a blank bookId
            // and a bookId whose book could not be found.
            if (ownerName != null) {
                Text("已归入 $ownerName", color = InkSoft, fontSize = 10.5.sp,
                    modifier = Modifier.clip(RoundedCornerShape(5.dp))
                        .border(1.dp, Line, RoundedCornerShape(5.dp))
                        .padding(horizontal = 7.dp, vertical = 2.dp))
            } else {
                Text("未归属作品", color = Accent, fontSize = 10.5.sp,
                    modifier = Modifier.clip(RoundedCornerShape(5.dp))
                        .background(AccentSoft)
                        .border(1.dp, AccentEdge, RoundedCornerShape(5.dp))
                        .padding(horizontal = 7.dp, vertical = 2.dp))
            }
            // The age label is optional. When agoLabel returns an empty string, neither the spacer
            // nor the label is emitted.
            val when_ = agoLabel(item.createdAt, now)
            if (when_.isNotEmpty()) {
                Spacer(Modifier.width(9.dp))
                Text(when_, color = InkFaint, fontSize = 10.5.sp)
            }
        }
        Spacer(Modifier.height(12.dp))
        Box(Modifier.fillMaxWidth().height(1.dp).background(LineFaint))
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            InspAct("打开", Accent, onOpen)
            Spacer(Modifier.width(14.dp))
            // The action set depends on ownership. Unassigned entries offer assign and archive,
            // while assigned ones offer convert to document, insert into body and archive, so
            // onToDoc and onToBody can only be reached for entries with a known book.
            if (ownerName == null) {
                InspAct("归入某部作品", InkSoft, onOwn)
                Spacer(Modifier.width(14.dp))
                InspAct("归档", InkSoft, onArchive)
            } else {
                InspAct("转为文档", InkSoft, onToDoc)
                Spacer(Modifier.width(14.dp))
                InspAct("插入正文", InkSoft, onToBody)
                Spacer(Modifier.width(14.dp))
                InspAct("归档", InkSoft, onArchive)
            }
        }
    }
}

@Composable
private fun InspAct(label: String, color: Color, onClick: () -> Unit) {
    // Plain clickable text with no padding, so the touch area is exactly the text's bounds.
    Text(label, color = color, fontSize = 11.5.sp, modifier = Modifier.clickable(onClick = onClick))
}
