/*
 * Shows a full-width bottom sheet inside a dialog where the user picks which chapters and docs of
 * a Book go to the AI for one conversation. pickRows flattens the book once into header and item
 * rows, filterRows narrows them by the search text, and PickRow draws each item. Every tick lives
 * in one local set of encoded id strings, which row clicks, the current-chapter chip, the AI pick
 * callback and the clear button all edit. The word total is recomputed from that set on each
 * recomposition. Nothing reaches the parent until 完成 hands the set to onConfirm, and dismissing
 * the dialog drops the edits.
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
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.daltedex.novel.data.Book
import com.daltedex.novel.data.TextKey
import com.daltedex.novel.data.encodeContextKey
import com.daltedex.novel.data.resolveContext
import com.daltedex.novel.data.volumeLabel
import com.daltedex.novel.ui.theme.GlassSurface
import com.daltedex.novel.ui.theme.Accent
import com.daltedex.novel.ui.theme.AccentSoft
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.InkFaint
import com.daltedex.novel.ui.theme.InkSoft
import com.daltedex.novel.ui.theme.Line
import com.daltedex.novel.ui.theme.LineFaint
import com.daltedex.novel.ui.theme.OnAccent
import com.daltedex.novel.ui.theme.PaperCard

// 挑要带给 AI 的内容：底部贴边的 GlassSurface 弹层，外层自带 `imePadding()`。
//
// 勾选态只记在这张表里：打开时从 TextKey 编成字符串 id，点“完成”把这批 id 整个交给父级。
//
// 搜索是对内存里那张行表做的，不 debounce。
@Composable
fun ContextPickerSheet(
    book: Book,
    /** 已经挑上的内容。 */
    attached: List<TextKey>,
    /** 当前打开的那一段——标“正在写”，也是“带上当前段”那颗 chip 要挑的。 */
    currentKey: TextKey?,
    onDismiss: () -> Unit,
    onConfirm: (List<String>) -> Unit,
    /** AI 自己挑：给出查询，回调带回挑中的内容，或一句出错说明。 */
    onAiPick: (String, (List<TextKey>?, String?) -> Unit) -> Unit,
) {
    // 勾选的真相是字符串 id 的集合（见 encodeContextKey）。
    var selected by remember(attached) {
        // Keyed on attached, so when the parent passes a list that is not equal to the previous
        // one, the set is rebuilt from it and any local ticks are lost. An equal list keeps the
        // edits across recompositions.
        mutableStateOf(attached.map { it.encodeContextKey() }.toSet())
    }
    var query by remember { mutableStateOf("") }
    // Stays true from the tap until onAiPick calls back, which keeps the AI button disabled so
    // requests cannot overlap.
    var aiBusy by remember { mutableStateOf(false) }
    var aiNote by remember { mutableStateOf<String?>(null) }

    // 带给 AI 的字数：把每段的 words 累起来。
    val resolved = book.resolveContext(selected.toList())
    // Each resolved key is tried as a chapter first, then as a doc, and counts 0 if neither lookup
    // finds it. For example, a 3000-word chapter plus a 1200-word doc gives 4200.
    val wordTotal = resolved.sumOf { key ->
        book.chapterOrNull(key)?.words ?: book.docOrNull(key)?.words ?: 0
    }

    // 勾/取消一行：章只动自己，文档连同整棵子树一起动。
    fun setKey(key: TextKey, on: Boolean) {
        when (key) {
            is TextKey.Chapter -> {
                // A chapter toggles only its own id, so its volume header and its neighbours are
                // untouched.
                val id = key.encodeContextKey(); selected = if (on) selected + id else selected - id
            }
            is TextKey.Doc -> {
                // Ticking a doc adds every id that docSubtree returns for it, and unticking
                // removes those same ids. A descendant ticked by itself is therefore cleared as
                // well when its ancestor is unticked.
                val ids = book.docSubtree(key.id).map { TextKey.Doc(it.id).encodeContextKey() }
                selected = if (on) selected + ids else selected - ids.toSet()
            }
        }
    }

    // 平铺行表：卷头 → 章 → 设定树（分组头 → 文档 → 子文档）。按 book 算一次，书没改就不重算。
    val rows = remember(book) { pickRows(book) }
    // Filtering is redone only when the rows or the query change. Tick changes reuse the filtered
    // list.
    val visibleRows = remember(rows, query) { filterRows(rows, query) }
    val currentId = currentKey?.let { it.encodeContextKey() }

    // usePlatformDefaultWidth is off so the sheet can span the whole screen width instead of the
    // narrower platform dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // The full-size box pins the sheet to the bottom edge. imePadding lifts the whole sheet
        // above the keyboard while the search field has focus.
        Box(Modifier.fillMaxSize().imePadding(), contentAlignment = Alignment.BottomCenter) {
            GlassSurface(
                shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
                modifier = Modifier.fillMaxWidth().fillMaxHeight(0.92f),
                color = PaperCard,
            ) {
                Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                    Spacer(Modifier.height(16.dp))
                    Text("挑要带给 AI 的内容", color = Ink, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(4.dp))
                    Text("只对这一场对话生效。当前打开的那一段默认就带，不用在这里勾。", color = InkFaint, fontSize = 11.sp, lineHeight = 17.sp)
                    Spacer(Modifier.height(12.dp))

                    // 搜索 + AI 自己挑。
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Row(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(11.dp))
                                .border(1.dp, Line, RoundedCornerShape(11.dp))
                                .padding(horizontal = 11.dp, vertical = 9.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // BasicTextField 不带 placeholder slot（空态不画文字），占位是自己叠的。
                            if (query.isEmpty()) Text("搜标题，或说说你想找什么", color = InkFaint, fontSize = 12.sp)
                            // The placeholder Text and this field sit side by side in the Row, and
                            // the placeholder disappears as soon as the query has a character.
                            BasicTextField(
                                value = query,
                                onValueChange = { query = it.replace("\n", "") },
                                maxLines = 2,
                                textStyle = TextStyle(color = Ink, fontSize = 12.5.sp),
                                cursorBrush = SolidColor(Accent),
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                        Spacer(Modifier.width(8.dp))
                        // busy 态临时换成「挑…」。
                        val canAi = query.isNotBlank() && !aiBusy
                        Text(
                            if (aiBusy) "挑…" else "AI 挑",
                            color = if (canAi) OnAccent else InkFaint,
                            fontSize = 12.sp,
                            modifier = Modifier
                                .clip(RoundedCornerShape(11.dp))
                                .background(if (canAi) Accent else LineFaint)
                                .clickable(enabled = canAi) {
                                    // The old note is cleared before the request, so a stale
                                    // message never sits beside a new result.
                                    aiBusy = true; aiNote = null
                                    // The callback may arrive at any later time. It always unlocks
                                    // the button first, and an error wins over a list. If both
                                    // arguments are null, the button is only unlocked and no note
                                    // is shown.
                                    onAiPick(query.trim()) { picked, err ->
                                        aiBusy = false
                                        if (err != null) {
                                            // 出错说明直接写到行里。
                                            aiNote = err
                                        } else if (picked != null) {
                                            // 记到同一个勾选集里：用户能在下面逐条看到、逐条改、逐条反悔。
                                            selected = selected + picked.map { it.encodeContextKey() }
                                            // The count is picked.size, so it includes items that
                                            // were already ticked.
                                            aiNote = "AI 挑了 ${picked.size} 段，可以自己改"
                                        }
                                    }
                                }
                                .padding(horizontal = 13.dp, vertical = 9.dp),
                        )
                    }

                    // 「带上当前段」的 chip。
                    if (currentId != null) {
                        // The chip toggles only currentId. For a doc key this leaves the doc's
                        // subtree alone, unlike a row click.
                        val inSet = currentId in selected
                        Spacer(Modifier.height(9.dp))
                        Text(
                            if (inSet) "✓ 已经带上正在写的那一章" else "＋ 带上正在写的那一章",
                            color = if (inSet) Accent else InkSoft, fontSize = 11.sp,
                            modifier = Modifier
                                .clip(RoundedCornerShape(99.dp))
                                .background(if (inSet) AccentSoft else Color.Transparent)
                                .border(1.dp, if (inSet) AccentSoft else Line, RoundedCornerShape(99.dp))
                                .clickable { selected = if (inSet) selected - currentId else selected + currentId }
                                .padding(horizontal = 12.dp, vertical = 6.dp),
                        )
                    }

                    Spacer(Modifier.height(10.dp))
                    // 汇总：选了几段、带了多少字给 AI。
                    Text(
                        if (resolved.isEmpty()) "还没挑"
                        else "已挑 ${resolved.size} 段 · 约 ${fmtWan(wordTotal)}",
                        color = Accent, fontSize = 11.sp,
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(9.dp)).background(AccentSoft).padding(horizontal = 11.dp, vertical = 7.dp),
                    )
                    // The note stays visible until the next AI pick clears or replaces it.
                    aiNote?.let {
                        Spacer(Modifier.height(6.dp))
                        Text(it, color = InkSoft, fontSize = 10.5.sp, lineHeight = 16.sp)
                    }

                    Spacer(Modifier.height(6.dp))
                    // 可滚动的勾选列表（搜索时只剩命中项，分组头飘到所属命中上方）。
                    LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(vertical = 4.dp)) {
                        // all() is true for an empty list, so a search with no hits shows this
                        // message. A book whose volumes have no chapters also produces only
                        // headers and shows the message, with those headers still listed below it.
                        if (visibleRows.all { it.isHeader }) {
                            item(key = "none") {
                                Text(
                                    if (query.isBlank()) "这本书还没有内容" else "没有标题对得上「$query」",
                                    color = InkFaint, fontSize = 11.5.sp,
                                    modifier = Modifier.padding(start = 6.dp, top = 10.dp),
                                )
                            }
                        }
                        // The prefixes on row ids (h-vol-, c-, d-, h-docs) keep LazyColumn keys
                        // unique even when a chapter and a doc share an id.
                        items(visibleRows, key = { it.id }) { row ->
                            if (row.isHeader) {
                                Text(
                                    row.label, color = InkFaint, fontSize = 10.5.sp,
                                    modifier = Modifier.padding(start = 6.dp, top = 10.dp, bottom = 2.dp),
                                )
                            } else {
                                // Only header rows have a null key, and headers take the other
                                // branch, so this cannot be null here.
                                val key = row.key!!
                                // A doc row shows as checked by its own id alone, whatever the
                                // state of its subtree.
                                val checked = key.encodeContextKey() in selected
                                PickRow(
                                    label = row.label, words = row.words, depth = row.depth,
                                    checked = checked, isCurrent = currentKey == key,
                                    onClick = { setKey(key, !checked) },
                                )
                            }
                        }
                    }

                    Spacer(Modifier.height(8.dp))
                    Box(Modifier.fillMaxWidth().height(1.dp).background(LineFaint))
                    Spacer(Modifier.height(10.dp))
                    // 底栏：清空 + 完成。
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "清空", color = InkSoft, fontSize = 12.5.sp,
                            modifier = Modifier.clip(RoundedCornerShape(9.dp)).border(1.dp, Line, RoundedCornerShape(9.dp))
                                .clickable { selected = emptySet() }.padding(horizontal = 14.dp, vertical = 8.dp),
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(
                            "完成", color = OnAccent, fontSize = 13.5.sp, textAlign = TextAlign.Center,
                            modifier = Modifier.weight(1f).clip(RoundedCornerShape(9.dp)).background(Accent)
                                .clickable { onConfirm(selected.toList()) }.padding(vertical = 9.dp),
                        )
                    }
                    Spacer(Modifier.height(14.dp))
                }
            }
        }
    }
}

/** 平铺行。分组头 key==null。label 已是显示用的名字，缩进由 depth 决定。 */
private data class PickRowModel(
    val id: String, val key: TextKey?, val label: String, val words: Int, val depth: Int,
    val isHeader: Boolean = false,
)

/** 把整本树拍平成行表：卷头 → 章 → 设定树。 */
private fun pickRows(book: Book): List<PickRowModel> {
    val out = ArrayList<PickRowModel>()
    var n = 0
    book.volumes.forEach { v ->
        out += PickRowModel("h-vol-${v.id}", null, volumeLabel(++n, v.title), 0, 0, true)
        v.chapters.forEach { c ->
            out += PickRowModel("c-${c.id}", TextKey.Chapter(c.id), c.display(book.chapterOrder(c.id)), c.words, 1)
        }
    }
    /**
     * The docs header is added only when the book has at least one doc.
     */
    if (book.docs.any()) {
        out += PickRowModel("h-docs", null, "大纲设定", 0, 0, true)
        // walk lists each doc and then, recursively, its children at depth + 1. It starts from the
        // "" parent at depth 1, so top-level docs line up with chapters.
        fun walk(parent: String, depth: Int) {
            book.docsUnder(parent).forEach { d ->
                out += PickRowModel("d-${d.id}", TextKey.Doc(d.id), d.display.ifBlank { "未命名" }, d.words, depth)
                walk(d.id, depth + 1)
            }
        }
        walk("", 1)
    }
    return out
}

/** 搜索时只留命中项；命中项所属的分组头跟着走。 */
private fun filterRows(rows: List<PickRowModel>, q: String): List<PickRowModel> {
    // A blank query, including whitespace only, returns the full list unchanged.
    if (q.isBlank()) return rows
    val out = ArrayList<PickRowModel>()
    var pendingHeader: PickRowModel? = null
    for (r in rows) {
        // A header is held back instead of emitted, and is replaced by the next header if none of
        // its rows match.
        if (r.isHeader) { pendingHeader = r; continue }
        // The query is matched as typed, with no trimming, so surrounding spaces must also appear
        // in the label.
        if (r.label.contains(q, ignoreCase = true)) {
            // A header is emitted at most once, just before its first hit. For example, with rows
            // [V1, a, b, V2, c] and hits b and c, the result is [V1, b, V2, c].
            if (pendingHeader != null) { out += pendingHeader; pendingHeader = null }
            out += r
        }
    }
    return out
}

/**
 * Draws one tickable row: a check box, the label indented by depth, an optional 正在写 tag, and the
 * word count at the end.
 */
@Composable
private fun PickRow(label: String, words: Int, depth: Int, checked: Boolean, isCurrent: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(if (checked) AccentSoft else Color.Transparent)
            .clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 勾选方块。
        Box(Modifier.size(17.dp).clip(RoundedCornerShape(5.dp)).background(if (checked) Accent else Color.Transparent)
                .border(1.dp, if (checked) Accent else Line, RoundedCornerShape(5.dp)),
            contentAlignment = Alignment.Center) {
            if (checked) Text("✓", color = OnAccent, fontSize = 10.sp)
        }
        Spacer(Modifier.width(9.dp))
        // Each level past 1 adds 10 dp of indent, so a depth-3 doc is shifted 20 dp to the right.
        if (depth > 1) Spacer(Modifier.width(((depth - 1) * 10).dp))
        // weight(1f) lets the label take the leftover width and end in an ellipsis. The tag and
        // the word count stay fully visible.
        Text(label, color = Ink, fontSize = 12.5.sp, overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.weight(1f))
        if (isCurrent) {
            Spacer(Modifier.width(6.dp))
            Text("正在写", color = InkSoft, fontSize = 9.5.sp,
                modifier = Modifier.clip(RoundedCornerShape(4.dp)).border(1.dp, Line, RoundedCornerShape(4.dp))
                    .padding(horizontal = 5.dp, vertical = 1.dp))
        }
        Spacer(Modifier.width(6.dp))
        // The word count is shown as it is stored, even when it is 0.
        Text("$words 字", color = InkFaint, fontSize = 10.5.sp)
    }
}
