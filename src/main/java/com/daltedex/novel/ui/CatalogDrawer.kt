/*
 * Renders the book's catalog drawer as three pages: a filterable list of chapters and documents, a
 * picker for what kind of item to create, and a picker for library notes to bring in. The caller
 * owns both the current page and the filter string, and passes them in. Every move between pages
 * goes back out through onPageChange, and the drawer keeps no page state of its own. From the
 * list, the new button leads to the kind picker. The kind picker then either asks for a title in a
 * dialog and creates the item, or moves on to the library picker. Each finished action switches
 * back to the list.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.daltedex.novel.data.Book
import com.daltedex.novel.data.LibItem
import com.daltedex.novel.data.LibKind
import com.daltedex.novel.data.TextKey
import com.daltedex.novel.data.NewItemKinds
import com.daltedex.novel.data.volumeLabel
import com.daltedex.novel.ui.theme.Accent
import com.daltedex.novel.ui.theme.AccentSoft
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.InkFaint
import com.daltedex.novel.ui.theme.InkSoft
import com.daltedex.novel.ui.theme.Line
import com.daltedex.novel.ui.theme.LineFaint
import com.daltedex.novel.ui.theme.Night
import com.daltedex.novel.ui.theme.OnNight
import com.daltedex.novel.ui.theme.PaperCard
import com.daltedex.novel.ui.theme.PaperSink

/**
 * The three filter values serve as chip labels and as the filter keys compared against the
 * caller's filter string, so they must match it exactly. Any other string adds no volumes,
 * chapters or docs to the list.
 */
private const val PoolAll = "全部"

private const val PoolBody = "正文"

/**
 * Also used as the label of the documents header row in the "all" and documents views.
 */
private const val PoolDocs = "大纲设定"

/**
 * Dispatches on the caller-held page. The callbacks below report the user's choice and also name
 * the page to show next, so a finished action always lands back on the list.
 */
@Composable
fun CatalogDrawer(
    book: Book, currentKey: TextKey?, page: CatalogPage, filter: String,
    lib: List<LibItem>,
    onPageChange: (CatalogPage) -> Unit, onFilterChange: (String) -> Unit,
    onOpenItem: (TextKey) -> Unit,
    onNewDoc: (String) -> Unit,
    onAddChapter: () -> Unit,
    onPickLib: (String) -> Unit,
    onExportItem: (TextKey) -> Unit,
) {
    // Each page gets only the page changes it may ask for: the list can only open the kind picker,
    // and the library picker can only step back to the kind picker or finish on the list.
    when (page) {
        CatalogPage.List -> CatalogList(book, currentKey, filter, onFilterChange, onOpenItem, onExportItem) { onPageChange(CatalogPage.PickKind) }
        // The kind id "chapter" calls onAddChapter and drops the typed title. Every other kind
        // calls onNewDoc with just the title, so the kind id itself is not passed on.
        CatalogPage.PickKind -> CatalogPickKind(
            onBack = { onPageChange(CatalogPage.List) },
            onPickLibEntry = { onPageChange(CatalogPage.PickLib) },
            onCreate = { kind, title ->
                if (kind == "chapter") onAddChapter() else onNewDoc(title)
                onPageChange(CatalogPage.List)
            }
        )
        // onPickLib runs before the page switch, so the caller sees the picked id while the
        // library page is still current.
        CatalogPage.PickLib -> CatalogPickLib(book, lib,
            onBack = { onPageChange(CatalogPage.PickKind) },
            onPick = { id -> onPickLib(id); onPageChange(CatalogPage.List) }
        )
    }
}

/**
 * Builds one flat row list, then shows a header, filter chips, the list, and a fixed new button at
 * the bottom.
 */
@Composable
private fun CatalogList(
    book: Book, currentKey: TextKey?, filter: String,
    onFilterChange: (String) -> Unit, onOpenItem: (TextKey) -> Unit,
    onExportItem: (TextKey) -> Unit,
    onPickKind: () -> Unit,
) {
    // 全部 = 正文 + 大纲设定扁平摊开；正文/大纲设定 = 只看那一类。
    val pool = remember(book, filter) {
        // Built again only when book or filter changes. Volume headers and the docs header carry a
        // null key, which marks them as rows that open nothing.
        val out = ArrayList<PoolItem>()
        if (filter == PoolAll || filter == PoolBody) {
            // Each volume adds a header at depth 0, then its chapters at depth 1. The 1-based
            // index vi + 1 goes to volumeLabel, so the first volume is labelled with 1.
            book.volumes.forEachIndexed { vi, v ->
                out.add(PoolItem("h-vol-${v.id}", null, volumeLabel(vi + 1, v.title), 0, 0, true))
                v.chapters.forEach {
                    // The id prefixes "h-", "c-" and "d-" keep LazyColumn keys unique when a
                    // chapter and a doc share the same raw id. Each chapter's display text is
                    // given its order across the whole book.
                    out.add(PoolItem("c-${it.id}", TextKey.Chapter(it.id), it.display(book.chapterOrder(it.id)), it.words, 1, false))
                }
            }
        }
        // The docs header is skipped when there are no docs, so an empty book under the "all"
        // filter shows only volumes.
        if ((filter == PoolAll || filter == PoolDocs) && book.docs.isNotEmpty()) {
            out.add(PoolItem("h-docs", null, PoolDocs, 0, 0, true))
            // Depth-first, pre-order walk: each doc is followed at once by its own children, one
            // level deeper. For example, a root doc A with child B gives A at depth 1 and then B
            // at depth 2.
            fun addDocs(parent: String, depth: Int) {
                book.docsUnder(parent).forEach { d ->
                    out.add(PoolItem("d-${d.id}", TextKey.Doc(d.id), d.display, d.words, depth, false))
                    addDocs(d.id, depth + 1)
                }
            }
            // Root docs are those whose parent is the empty string, and they start at depth 1 to
            // line up with chapters.
            addDocs("", 1)
        }
        out
    }
    /**
     * The counts come from the whole book rather than the filtered pool, so the chip numbers stay
     * the same whichever filter is active.
     */
    val chapterCount = remember(book) { book.chapters.size }
    val docCount = remember(book) { book.docs.size }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(start = 18.dp, end = 18.dp, top = 18.dp), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Text("目录", color = Ink, fontSize = 16.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.8.sp)
                Spacer(Modifier.height(5.dp))
                Text(
                    "《" + book.name + "》· 点一条就在编辑器里打开 · $chapterCount 章 + $docCount 项大纲设定",
                    color = InkFaint, fontSize = 10.5.sp, lineHeight = 15.sp)
            }
        }
        // ── 筛选 chip ──
        FlowRow(Modifier.fillMaxWidth().padding(start = 18.dp, end = 18.dp, top = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The "all" chip shows the sum of both counts. For example, 12 chapters and 5 docs
            // show 17.
            FilterChip(PoolAll, chapterCount + docCount, filter == PoolAll) { onFilterChange(PoolAll) }
            FilterChip(PoolBody, chapterCount, filter == PoolBody) { onFilterChange(PoolBody) }
            FilterChip(PoolDocs, docCount, filter == PoolDocs) { onFilterChange(PoolDocs) }
        }
        // ── 目录主体 ──
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)) {
            // A row is marked current only when its key is non-null and equals currentKey. Header
            // rows have a null key, so a null currentKey never highlights them. Long press goes to
            // onExportItem, which the hint below points out.
            items(pool, key = { it.id }) { item -> CatalogRow(item, item.key != null && item.key == currentKey, { item.key?.let(onOpenItem) }, { item.key?.let(onExportItem) }) }
            // The "hint" key cannot clash with the pool ids, since those all start with one of the
            // prefixes "h-", "c-" or "d-".
            item(key = "hint", content = ComposableSingletonsCatalogDrawer.openHint)
            item(key = "hint-new", content = ComposableSingletonsCatalogDrawer.newEntryHint)
        }
        // ── 新建 ──
        Column(Modifier.fillMaxWidth().navigationBarsPadding()) {
            Box(Modifier.fillMaxWidth().height(1.dp).background(LineFaint))
            // Only asks the caller to open the kind picker; nothing is created from this button.
            Box(Modifier.fillMaxWidth().clickable { onPickKind() }.padding(vertical = 16.dp),
                contentAlignment = Alignment.Center) {
                Text("＋ 新建", color = Accent, fontSize = 13.5.sp)
            }
        }
    }
}

/**
 * Single-line row: the label takes the remaining width and is cut with an ellipsis, followed by an
 * optional current-position badge, the word count and a chevron.
 */
@Composable
internal fun CatalogRow(item: PoolItem, isCurrent: Boolean, onClick: () -> Unit, onLongPress: () -> Unit) {
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
        .combinedClickable(onClick = onClick, onLongClick = onLongPress)
        .padding(horizontal = 8.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        // Depths 0 and 1 get no indent, so headers, chapters and root docs line up. Each deeper
        // level adds 10dp, so depth 3 indents by 20dp.
        if (item.depth > 1) Spacer(Modifier.width(((item.depth - 1) * 10).dp))
        Text(item.label, color = if (isCurrent) Accent else Ink, fontSize = 12.5.sp,
            fontWeight = FontWeight.Medium, maxLines = 1,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        // The badge appears only on the current row. It repeats the accent colour already used for
        // that row's label.
        if (isCurrent) {
            Spacer(Modifier.width(6.dp))
            Text("正在这里", color = Accent, fontSize = 10.sp, modifier = Modifier
                .clip(RoundedCornerShape(4.dp)).border(1.dp, AccentSoft, RoundedCornerShape(4.dp))
                .padding(horizontal = 5.dp, vertical = 1.dp))
        }
        Spacer(Modifier.width(6.dp)); Text("${item.words} 字", color = InkFaint, fontSize = 10.5.sp)
        Spacer(Modifier.width(6.dp)); LeziIcon("chev", size = 14.dp, tint = InkFaint)
    }
}

/**
 * sub holds the kind id whose title dialog is open, or null when no dialog is shown. Selecting a
 * kind and opening its dialog are one and the same step.
 */
@Composable
private fun CatalogPickKind(
    onBack: () -> Unit,
    onPickLibEntry: () -> Unit,
    onCreate: (String, String) -> Unit,
) {
    // Local to this page, so leaving for the list or the library picker and coming back starts
    // with no kind selected.
    val sub = remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(start = 18.dp, end = 18.dp, top = 18.dp), verticalAlignment = Alignment.Top) {
            Text("←", color = Ink, fontSize = 18.sp,
                modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onBack)
                    .padding(horizontal = 6.dp, vertical = 2.dp))
            Spacer(Modifier.width(9.dp))
            Column {
                Text("新建一段", color = Ink, fontSize = 16.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.8.sp)
                Spacer(Modifier.height(5.dp))
                Text("先选类型，再写内容 —— 只有一个入口", color = InkFaint, fontSize = 10.5.sp)
            }
        }
        // ── 可新建的类型 ──
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(12.dp)) {
            // The entry with id "lib" does not open a title dialog. It navigates to the library
            // picker instead, so its glyph, label and tip come from here rather than from the
            // entry.
            items(NewItemKinds, key = { it.id }) { k ->
                if (k.id == "lib") {
                    Row(
                        Modifier.fillMaxWidth().padding(bottom = 6.dp)
                            .clip(RoundedCornerShape(11.dp))
                            .background(PaperCard).border(1.dp, AccentSoft, RoundedCornerShape(11.dp))
                            .clickable(onClick = onPickLibEntry).padding(horizontal = 14.dp, vertical = 13.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        LeziIcon("archive", size = 17.dp, tint = Accent)
                        Spacer(Modifier.width(13.dp))
                        Text("从资料库转来", color = Accent, fontSize = 12.5.sp,
                            fontWeight = FontWeight.Medium, modifier = Modifier.width(68.dp))
                        Text("把已有的随手记变成一段 · 点一条转来",
                            color = InkFaint, fontSize = 10.5.sp, lineHeight = 15.sp,
                            overflow = TextOverflow.Ellipsis, softWrap = false,
                            maxLines = 1, modifier = Modifier.weight(1f))
                    }
                } else {
                    // Tapping sets sub, which opens the dialog below. The border takes the accent
                    // colour only while that kind's dialog is open.
                    Row(Modifier.fillMaxWidth().padding(bottom = 6.dp)
                        .clip(RoundedCornerShape(11.dp)).background(PaperCard)
                        .border(1.dp, if (sub.value == k.id) Accent else Line, RoundedCornerShape(11.dp))
                        .clickable { sub.value = k.id }
                        .padding(horizontal = 14.dp, vertical = 13.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        TypeTag(k.tag)
                        Spacer(Modifier.width(13.dp)); Text(k.title, color = Ink, fontSize = 12.5.sp,
                            fontWeight = FontWeight.Medium, modifier = Modifier.width(68.dp))
                        Text(k.desc, color = InkFaint, fontSize = 10.5.sp, lineHeight = 15.sp,
                            overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1, modifier = Modifier.weight(1f))
                    }
                }
            }
            item(key = "note") { Text("选好后直接进入编辑器写这一段内容（没有表单，只给标题就够）",
                color = InkFaint, fontSize = 11.sp, modifier = Modifier.fillMaxWidth().padding(top = 6.dp, start = 4.dp, end = 4.dp)) }
        }
        Column(Modifier.fillMaxWidth().navigationBarsPadding()) {
            Box(Modifier.fillMaxWidth().height(1.dp).background(LineFaint))
            // This bottom bar has no click handler; creation only goes through a kind row and its
            // dialog.
            Box(Modifier.fillMaxWidth().padding(vertical = 16.dp),
                contentAlignment = Alignment.Center) {
                Text("＋ 选好后进入编辑器", color = Accent, fontSize = 13.5.sp)
            }
        }
    }
    // Drawn after the Column so the dialog sits over the page while sub is non-null.
    val k = sub.value
    if (k != null) {
        // 只要一个标题，正文在编辑器里写。
        val draft = remember(k) { mutableStateOf("") }
        // Confirm clears sub before calling onCreate, so the dialog closes whatever the caller
        // does. The title is trimmed and may be empty. Dismissing, by the button or from outside,
        // only clears sub and creates nothing.
        AppDialog(onDismiss = { sub.value = null },
            confirmButton = { TextButton(onClick = { sub.value = null; onCreate(k, draft.value.trim()) }) { Text("进编辑器写") } },
            dismissButton = { TextButton(onClick = { sub.value = null }) { Text("再看看") } },
            title = { Text("新建 · " + k) },
            body = {
                Column {
                    OutlinedTextField(draft.value, { draft.value = it }, label = { Text("名字（起了能快速找到；正文在编辑器里写）") }, singleLine = true)
                    Spacer(Modifier.height(8.dp))
                    Text("创建后会出现在目录里，点它就进编辑器写。", color = InkFaint, fontSize = 11.sp)
                }
            })
    }
}

/**
 * Lists only this book's notes and hands the picked note's id to onPick. Returning to the list is
 * left to the caller's lambda.
 */
@Composable
private fun CatalogPickLib(
    book: Book, lib: List<LibItem>,
    onBack: () -> Unit, onPick: (String) -> Unit,
) {
    // Keeps items whose bookId matches this book and whose kindOf is NOTE. The result is rebuilt
    // when the lib list or the book id changes.
    val own = remember(lib, book.id) { lib.filter { it.bookId == book.id && it.kindOf == LibKind.NOTE } }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(start = 18.dp, end = 18.dp, top = 18.dp), verticalAlignment = Alignment.Top) {
            Text("←", color = Ink, fontSize = 18.sp,
                modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onBack)
                    .padding(horizontal = 6.dp, vertical = 2.dp))
            Spacer(Modifier.width(9.dp))
            Column {
                Text("从资料库转来", color = Ink, fontSize = 16.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.8.sp)
                Spacer(Modifier.height(5.dp))
                Text("只列已归入《${book.name}》的 · ${own.size} 条",
                    color = InkFaint, fontSize = 10.5.sp, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
            }
        }
        // With nothing to pick, the list is replaced by a message that still fills the weighted
        // space, so the footer stays at the bottom.
        if (own.isEmpty()) {
            Box(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 26.dp), contentAlignment = Alignment.Center) {
                Text("《" + book.name + "》名下还没有随手记。\n先去「资料库」把一条归到这部作品，这里才挑得到。",
                    color = InkFaint, fontSize = 12.5.sp, lineHeight = 21.sp)
            }
        } else {
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(12.dp)) {
                // Each row is the library item as CatalogPickLibItem draws it; a tap hands its id on.
                items(own.size, key = { own[it].id }) { i -> CatalogPickLibItem(own) { n -> onPick(n.id) }(this, i) }
            }
        }
        // Footer text only, with no click handler; picking happens by tapping a row.
        Column(Modifier.fillMaxWidth().navigationBarsPadding()) {
            Box(Modifier.fillMaxWidth().height(1.dp).background(LineFaint))
            Box(Modifier.fillMaxWidth().padding(vertical = 16.dp),
                contentAlignment = Alignment.Center) {
                Text("点一条 → 变成这里的一段 · 资料库里那条会消失", color = Accent, fontSize = 13.5.sp)
            }
        }
    }
}

/**
 * Small bordered tag that shows the given kind text exactly as passed in.
 */
@Composable
fun TypeTag(kind: String) {
    Text(kind, color = InkFaint, fontSize = 9.5.sp, letterSpacing = 0.3.sp,
        modifier = Modifier.clip(RoundedCornerShape(4.dp)).border(1.dp, Line, RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 1.5.dp))
}

/** 筛选 chip：深色 = 选中，浅色 = 未选。 */
@Composable
private fun FilterChip(label: String, count: Int, on: Boolean, onClick: () -> Unit) {
    // The count is joined to the label with one space. A 99dp corner radius is larger than half
    // the chip's height, so both ends are fully rounded.
    Text("$label $count",
        color = if (on) OnNight else InkSoft, fontSize = 11.5.sp, softWrap = false, maxLines = 1,
        modifier = Modifier.clip(RoundedCornerShape(99.dp))
            .background(if (on) Night else PaperCard)
            .border(1.dp, if (on) Ink else Line, RoundedCornerShape(99.dp))
            .clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 5.dp))
}

/** 不足一万为「N 字」；满一万改用「X 万字」（按千截断，保留一位小数）。 */
fun fmtWan(words: Int): String = if (words >= 10_000) {
    "${words / 1000 / 10.0} 万字"
} else {
    "$words 字"
}
