/*
 * Shows a cross-book library of notes, imported documents and reference images as a list that can
 * be filtered by kind, with dialogs to add a note, assign an item to a book or delete it, and a
 * full-screen detail view on top. PlazaScreen keeps the kind filter and three item-id targets
 * (detail, ownership, delete) in saveable state and passes them into the row builder, so a row can
 * open any of them. Each overlay or dialog looks its target up in lib on every composition, so it
 * closes by itself once the item is gone. Every change leaves through a callback; lib and books
 * are only read here. The detail view loads text on demand through loadText and slices out the
 * chosen chapter using its stored offsets.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.data.Book
import com.daltedex.novel.data.LibItem
import com.daltedex.novel.data.LibKind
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
import com.daltedex.novel.ui.theme.Paper
import com.daltedex.novel.ui.theme.PaperCard
import com.daltedex.novel.ui.theme.PaperSink
import com.daltedex.novel.ui.theme.bodyTextStyle
import com.daltedex.novel.ui.theme.controlSurface
import com.daltedex.novel.ui.theme.pageBackground

// ━━ 资料库（全局岛第 3 页）━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
// 随手记、导入的文档、参考图放在一处：内容形式栏筛选，悬浮按钮「记一句」。
// 条目可以归入某部作品，归了之后能转成文档或插进正文。

@Composable
fun PlazaScreen(
    lib: List<LibItem>,
    books: List<Book>,
    onAddNote: (String) -> Unit,
    onOwnLib: (String, String) -> Unit,
    onOpenLibEdit: (String) -> Unit,
    onLibToDoc: (String) -> Unit,
    onLibToBody: (String) -> Unit,
    onLibSectionToBody: (String, String) -> Unit,
    onDeleteLib: (String) -> Unit,
    onPickImages: () -> Unit,
    onPickDoc: () -> Unit,
    loadText: suspend (LibItem) -> String?,
    onOpenModels: () -> Unit,
    embeddingReady: Boolean,
    onNotify: (String) -> Unit,
) {
    // 内容形式栏：null = 全部，否则是 LibKind 的 id。
    val filterState = rememberSaveable { mutableStateOf<String?>(null) }
    // The three row targets hold an item id; "" means none.
    val detailFor = rememberSaveable { mutableStateOf("") }
    // Target of the "归入作品" dialog, set from the detail view and handed to the row builder; an id
    // that no longer matches any lib item simply shows no dialog.
    val ownFor = rememberSaveable { mutableStateOf("") }
    // Target of the delete confirmation, handed to the row builder like the other two targets.
    val deleteFor = rememberSaveable { mutableStateOf("") }
    // Plain remember rather than rememberSaveable, so unlike the three id targets an open new-note
    // dialog does not come back after the activity is recreated.
    var showNewDialog by remember { mutableStateOf(false) }

    // Keyed on lib, so relative times only move when the list changes.
    val now = remember(lib) { System.currentTimeMillis() }
    // With no filter this is lib itself; otherwise it is the items whose kind id equals the chosen
    // id, in lib order. For example, five items of which two are images give those two images when
    // the image chip is picked.
    val filtered: List<Any?> = when (val f = filterState.value) {
        null -> lib
        else -> lib.filter { it.kindOf.id == f }
    }
    // Blank counts as unassigned, so a bookId of spaces is treated the same as an empty one; the
    // count feeds both the header and the ownership dialog.
    val unassigned = lib.count { it.bookId.isBlank() }

    // Children of the Box are stacked in order, so the floating button and then the detail overlay
    // are drawn over the list; the dialogs sit outside the Box.
    Box(Modifier.fillMaxSize().then(pageBackground(PaperSink))) {
        Column(Modifier.fillMaxSize()) {
            // 头：资料库 · 统计 · 导入 / 图片
            Row(
                Modifier.fillMaxWidth().padding(start = 22.dp, top = 10.dp, end = 14.dp, bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("资料库", color = Ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    // Example: 12 items of which 3 have a blank bookId gives "12 条 · 3 条未归属"; an
                    // empty lib shows the fixed empty text instead.
                    Text(
                        if (lib.isEmpty()) "还没收东西" else "${lib.size} 条 · $unassigned 条未归属",
                        color = InkFaint, fontSize = 11.sp,
                    )
                }
                // Both header buttons only forward the tap; the pickers themselves are run by the
                // caller.
                HeadButton("doc", "导入", onPickDoc)
                Spacer(Modifier.width(8.dp))
                HeadButton("image", "图片", onPickImages)
            }

            // 没配嵌入通道：说清只能按字面搜，点一下去配。
            if (!embeddingReady) {
                // The whole banner row is the tap target for opening the model settings, not just
                // the "去配" label.
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 10.dp)
                        .clip(RoundedCornerShape(10.dp)).background(AccentSoft)
                        .border(1.dp, AccentEdge, RoundedCornerShape(10.dp))
                        .clickable(onClick = onOpenModels)
                        .padding(horizontal = 12.dp, vertical = 9.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "现在只能按字面搜 —— 配一条嵌入通道，它就能按意思找",
                        Modifier.weight(1f), color = Accent, fontSize = 11.5.sp, lineHeight = 17.sp,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("去配", color = Accent, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                }
            }

            // 内容形式栏
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Chip counts always come from the whole lib, not the filtered list, so the
                // numbers stay the same while switching. A chip is selected when the filter equals
                // its id, and null selects "全部".
                ChoiceChip("全部 ${lib.size}", filterState.value == null) { filterState.value = null }
                LibKind.ordered.forEach { k ->
                    val n = lib.count { it.kindOf == k }
                    ChoiceChip("${k.label} $n", filterState.value == k.id) { filterState.value = k.id }
                }
            }

            // weight(1f) gives the list all the height left under the header, banner and chips.
            // The 96dp bottom padding lets the last row scroll up past the floating button.
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 96.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The empty slot tells apart a library with nothing in it from a filter that
                // matches nothing, and the second case points back to the "全部" chip.
                if (filtered.isEmpty()) {
                    item(key = "empty") {
                        Column(
                            Modifier.fillMaxWidth().padding(vertical = 60.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            if (lib.isEmpty()) {
                                Text("资料库是空的。", color = InkFaint, fontSize = 13.sp)
                                Spacer(Modifier.height(6.dp))
                                Text("右下角记一句，或者导入一本 txt、收几张参考图。", color = InkFaint, fontSize = 13.sp)
                            } else {
                                Text("这一栏下没有条目。", color = InkFaint, fontSize = 13.sp)
                                Spacer(Modifier.height(6.dp))
                                Text("点「全部」切回来。", color = InkFaint, fontSize = 13.sp)
                            }
                        }
                    }
                } else {
                    // Positional items overload: count, key, content type, then row content. Keys
                    // are item ids, so rows keep their identity when lib is reordered. The row
                    // builder also gets the filter and the three target states so that rows can
                    // set them.
                    items(
                        filtered.size,
                        plazaLibKey({ _, x -> (x as LibItem).id }, filtered),
                        plazaLibContentType(filtered),
                        plazaLibItemContent(
                            filtered, books, now, onOpenLibEdit, onLibToDoc, onLibToBody,
                            filterState, detailFor, ownFor, deleteFor,
                        ),
                    )
                }
            }
        }

        // 悬浮记录按钮
        Row(
            Modifier.align(Alignment.BottomEnd).padding(end = 18.dp, bottom = 18.dp)
                .clip(RoundedCornerShape(22.dp)).background(Accent)
                .pressable(onClick = { showNewDialog = true })
                .padding(horizontal = 16.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LeziIcon("plus", 15.dp, tint = OnAccent, stroke = 2f)
            Spacer(Modifier.width(6.dp))
            Text("记一句", color = OnAccent, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }

        // 条目详情：盖在列表上，顶栏「‹」收起。No BackHandler: GlobalLayer keeps the neighbouring
        // pages composed, so it would also catch Back while another page is showing.
        lib.firstOrNull { it.id == detailFor.value }?.let { item ->
            LibDetail(
                item = item,
                bookName = books.firstOrNull { it.id == item.bookId }?.name,
                loadText = loadText,
                onBack = { detailFor.value = "" },
                onOwn = { ownFor.value = item.id },
                onSectionToBody = { section ->
                    detailFor.value = ""
                    onLibSectionToBody(item.id, section)
                },
                onNotify = onNotify,
            )
        }
    }

    // Dialog for a new note, shown while the flag is set. It is closed from its dismiss, cancel
    // and confirm paths.
    if (showNewDialog) {
        // Remembered inside the if, so the text starts empty each time the dialog opens.
        var newText by remember { mutableStateOf("") }
        // A blank or whitespace-only entry only triggers the notice and keeps the dialog open.
        // Otherwise the text goes to onAddNote as typed, without trimming, and the dialog closes.
        AppDialog(
            onDismiss = { showNewDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    if (newText.isBlank()) onNotify("写一句再收")
                    else { onAddNote(newText); showNewDialog = false }
                }) { Text("收下") }
            },
            dismissButton = { TextButton(onClick = { showNewDialog = false }) { Text("取消") } },
            title = { Text("记一句") },
            body = {
                Column {
                    Text("先落地，之后再决定归到哪部作品", color = InkFaint, fontSize = 12.sp)
                    Spacer(Modifier.height(12.dp))
                    OutlinedTextField(
                        value = newText,
                        onValueChange = { newText = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("记一句…") },
                    )
                }
            },
        )
    }

    // 归入作品：点一本就归，关掉什么都不改。
    lib.firstOrNull { it.id == ownFor.value }?.let { target ->
        AppDialog(
            onDismiss = { ownFor.value = "" },
            confirmButton = {},
            title = { Text("归入作品") },
            body = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // With no books there is nothing to pick; the dialog's confirm slot is empty,
                    // so dismissing is the only way out.
                    if (books.isEmpty()) {
                        Text("书架还是空的，先新建一部作品。", color = InkSoft, fontSize = 13.sp)
                    } else {
                        // Tapping any book, even the one the item already belongs to, calls
                        // onOwnLib(itemId, bookId) and then clears the target to close the dialog.
                        books.forEach { b ->
                            Row(
                                Modifier.fillMaxWidth().clip(RoundedCornerShape(11.dp))
                                    .clickable { onOwnLib(target.id, b.id); ownFor.value = "" }
                                    .padding(horizontal = 6.dp, vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // A filled dot marks the book whose id equals the item's current
                                // bookId; for an unassigned item every row shows an empty dot.
                                Text(if (b.id == target.bookId) "●" else "○", color = Accent, fontSize = 12.sp)
                                Spacer(Modifier.width(10.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(b.name, color = Ink, fontSize = 14.sp)
                                    Text("${b.wordLabel} · ${b.chapters.size} 章", color = InkFaint, fontSize = 11.sp)
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    Box(Modifier.fillMaxWidth().height(1.dp).background(LineFaint))
                    Spacer(Modifier.height(10.dp))
                    // This count covers the whole lib and is worked out on this composition, so it
                    // does not yet include an assignment made from this same dialog.
                    Text(
                        "现在库里有 $unassigned 条还没归属。资料库跨作品收集——东西刚收进来时通常还不知道属于哪部书。",
                        color = InkFaint, fontSize = 11.sp, lineHeight = 18.sp,
                    )
                }
            },
        )
    }

    // 删除确认
    lib.firstOrNull { it.id == deleteFor.value }?.let { target ->
        AppDialog(
            onDismiss = { deleteFor.value = "" },
            confirmButton = {
                TextButton(onClick = { onDeleteLib(target.id); deleteFor.value = "" }) { Text("删掉", color = Danger) }
            },
            dismissButton = { TextButton(onClick = { deleteFor.value = "" }) { Text("取消") } },
            title = { Text("删掉「${target.display}」？") },
            body = {
                Text(
                    "资料库里的条目不进回收站，删了就找不回来。",
                    color = InkSoft, fontSize = 12.5.sp, lineHeight = 19.sp,
                )
            },
        )
    }
}

/**
 * Bordered pill with an icon and a label; the whole pill takes the tap.
 */
@Composable
private fun HeadButton(icon: String, label: String, onClick: () -> Unit) {
    Row(
        Modifier.clip(RoundedCornerShape(10.dp)).border(1.dp, Line, RoundedCornerShape(10.dp))
            .pressable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LeziIcon(icon, 13.dp, tint = InkSoft)
        Spacer(Modifier.width(5.dp))
        Text(label, color = InkSoft, fontSize = 12.sp)
    }
}

/**
 * 资料库的一行。随手记点开就编辑；文档和图片点开看详情。
 * 没归属的条目给「归入作品」；归了之后给「转为文档」「插入正文」。
 * [latest] 只给未筛选列表的第一条（最新收进来的那条）。
 */
@Composable
fun LibRow(
    item: LibItem,
    bookName: String?,
    now: Long,
    index: Int,
    latest: Boolean,
    onDetail: () -> Unit,
    onOpenEdit: () -> Unit,
    onOwn: () -> Unit,
    onToDoc: () -> Unit,
    onToBody: () -> Unit,
    onDelete: () -> Unit,
) {
    val kind = item.kindOf
    // Notes open in the editor and every other kind opens the detail overlay. The same lambda
    // backs both the card tap and the "打开" action, so the two always agree.
    val open = if (kind == LibKind.NOTE) onOpenEdit else onDetail
    Column(
        Modifier.fillMaxWidth()
            .controlSurface(RoundedCornerShape(13.dp), PaperCard)
            .clickable(onClick = open)
            .padding(horizontal = 15.dp, vertical = 13.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Image items get a 44dp thumbnail. Other kinds get an icon: "book" for documents and
            // "doc" for notes.
            if (kind == LibKind.IMAGE) {
                LibThumb(item, 44.dp)
                Spacer(Modifier.width(10.dp))
            } else {
                LeziIcon(if (kind == LibKind.DOC) "book" else "doc", 16.dp, InkSoft, 1.6f)
                Spacer(Modifier.width(8.dp))
            }
            Column(Modifier.weight(1f)) {
                Text(
                    item.display, color = Ink, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // This when has no else branch, so it lists every LibKind; a new kind will not
                // compile until it gets a line here. Example: a document with 12000 chars and 3
                // chapters shows "12000 字 · 3 章", and with no chapters only "12000 字".
                val sub = when (kind) {
                    LibKind.DOC -> buildString {
                        append(item.meta.chars).append(" 字")
                        if (item.meta.chapters.isNotEmpty()) append(" · ").append(item.meta.chapters.size).append(" 章")
                    }
                    // An image item with an empty pages list still reads "1 张", matching the
                    // thumbnail and page view that fall back to item.asset.
                    LibKind.IMAGE -> "${item.meta.pages.size.coerceAtLeast(1)} 张"
                    LibKind.NOTE -> "${item.words} 字"
                }
                Text(sub, color = InkFaint, fontSize = 10.5.sp)
            }
            // Badge shown only when the caller passes latest.
            if (latest) {
                Text(
                    "最新", color = Accent, fontSize = 10.sp,
                    modifier = Modifier.clip(RoundedCornerShape(5.dp)).background(AccentSoft)
                        .padding(horizontal = 6.dp, vertical = 1.dp),
                )
            }
        }
        // 随手记露出正文前几行。
        if (kind == LibKind.NOTE && item.text.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(item.text, color = InkSoft, fontSize = 13.sp, lineHeight = 21.sp, maxLines = 4, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null bookName means the item counts as unassigned here: the row shows the accent
            // chip and offers "归入作品" in place of the note actions.
            if (bookName != null) {
                Text(
                    "已归入 $bookName", color = InkSoft, fontSize = 10.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.clip(RoundedCornerShape(5.dp)).border(1.dp, Line, RoundedCornerShape(5.dp))
                        .padding(horizontal = 7.dp, vertical = 2.dp),
                )
            } else {
                Text(
                    "未归属作品", color = Accent, fontSize = 10.5.sp,
                    modifier = Modifier.clip(RoundedCornerShape(5.dp)).background(AccentSoft)
                        .border(1.dp, AccentEdge, RoundedCornerShape(5.dp))
                        .padding(horizontal = 7.dp, vertical = 2.dp),
                )
            }
            // agoLabel can return an empty string, and then both the gap and the label are left
            // out. now is passed in by the caller, so the label stays fixed until that value
            // changes.
            val ago = agoLabel(item.createdAt, now)
            if (ago.isNotEmpty()) {
                Spacer(Modifier.width(9.dp))
                Text(ago, color = InkFaint, fontSize = 10.5.sp)
            }
        }
        Spacer(Modifier.height(10.dp))
        Box(Modifier.fillMaxWidth().height(1.dp).background(LineFaint))
        Spacer(Modifier.height(10.dp))
        // Action row: "打开" always comes first; "归入作品" shows while unassigned, or the two note
        // actions once assigned; assigned documents and images show no middle actions. "删除" sits
        // at the far end.
        Row(verticalAlignment = Alignment.CenterVertically) {
            LibAct("打开", Accent, open)
            Spacer(Modifier.width(14.dp))
            if (bookName == null) {
                LibAct("归入作品", InkSoft, onOwn)
            } else if (kind == LibKind.NOTE) {
                // Only a note's own text can become a doc or go into the body as a whole; a
                // document goes in chapter by chapter from its detail page.
                LibAct("转为文档", InkSoft, onToDoc)
                Spacer(Modifier.width(14.dp))
                LibAct("插入正文", InkSoft, onToBody)
            }
            // The weighted spacer takes up all free width, which pushes the delete action to the
            // right edge.
            Spacer(Modifier.weight(1f))
            LibAct("删除", Danger, onDelete)
        }
    }
}

@Composable
private fun LibAct(label: String, color: androidx.compose.ui.graphics.Color, onClick: () -> Unit) {
    // The text itself is the tap target, with no extra padding around it.
    Text(label, color = color, fontSize = 11.5.sp, modifier = Modifier.clickable(onClick = onClick))
}

/** 图片条目的缩略图；读不出来时给一块空底。 */
@Composable
private fun LibThumb(item: LibItem, size: androidx.compose.ui.unit.Dp) {
    val ctx = LocalContext.current
    // Uses the first stored page, or item.asset when pages is empty, the same fallback the full
    // page view uses.
    val page = item.meta.pages.firstOrNull() ?: item.asset
    // The load restarts whenever the item id or the page changes. bmp stays null, leaving just the
    // PaperSink box, while loading and whenever loadLibImage gives back null.
    val bmp by produceState<ImageBitmap?>(null, item.id, page) { value = loadLibImage(ctx, item.id, page, 240) }
    Box(Modifier.size(size).clip(RoundedCornerShape(8.dp)).background(PaperSink)) {
        bmp?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
    }
}

/**
 * 条目详情：文档按章翻，能把一章插进作品正文；图片一张张往下排。
 */
@Composable
private fun LibDetail(
    item: LibItem,
    bookName: String?,
    loadText: suspend (LibItem) -> String?,
    onBack: () -> Unit,
    onOwn: () -> Unit,
    onSectionToBody: (String) -> Unit,
    onNotify: (String) -> Unit,
) {
    // The opaque Paper background hides the list underneath. navigationBarsPadding keeps the
    // bottom bar clear of the system navigation bar.
    Column(Modifier.fillMaxSize().background(Paper).navigationBarsPadding()) {
        SettingsTopBar(onBack = onBack, title = item.display)
        Box(Modifier.fillMaxWidth().height(1.dp).background(LineFaint))
        // Only images take the picture path; documents and notes both go through the text pages.
        if (item.kindOf == LibKind.IMAGE) LibImagePages(item) else LibTextPages(item, bookName, loadText, onOwn, onSectionToBody, onNotify)
    }
}

/** 图片条目：一张张往下排。 */
@Composable
private fun ColumnScope.LibImagePages(item: LibItem) {
    val ctx = LocalContext.current
    // An empty pages list falls back to a single page built from item.asset.
    val pages = item.meta.pages.ifEmpty { listOf(item.asset) }
    LazyColumn(
        Modifier.weight(1f).fillMaxWidth(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The key joins index and path, so the same path appearing twice still gets two distinct
        // keys.
        itemsIndexed(pages, key = { i, p -> "$i-$p" }) { _, p ->
            val bmp by produceState<ImageBitmap?>(null, item.id, p) { value = loadLibImage(ctx, item.id, p, 1080) }
            val b = bmp
            // A fixed 160dp placeholder stands in for a page while it loads or when it can't be
            // decoded.
            if (b != null) {
                Image(b, null, Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.FillWidth)
            } else {
                Box(Modifier.fillMaxWidth().height(160.dp).clip(RoundedCornerShape(8.dp)).background(PaperSink))
            }
        }
    }
}

/** 文字条目：按章翻，归了作品才能把这一章插进正文。 */
@Composable
private fun ColumnScope.LibTextPages(
    item: LibItem,
    bookName: String?,
    loadText: suspend (LibItem) -> String?,
    onOwn: () -> Unit,
    onSectionToBody: (String) -> Unit,
    onNotify: (String) -> Unit,
) {
    // null while loading; "" when the body can't be read.
    val text by produceState<String?>(null, item.id, item.updatedAt) { value = loadText(item) ?: "" }
    // Each chapter carries a title and a character offset `at` into the loaded body.
    val chapters = item.meta.chapters
    // The selected chapter is saved per item id, so opening another item starts again at its first
    // chapter.
    var chapterIdx by rememberSaveable(item.id) { mutableStateOf(0) }
    val body = text
    // The section is the shown chapter: from its heading to the next heading. Without headings it
    // is the whole text.
    val section = when {
        // Nothing to slice while the text is still loading; the same empty section also keeps the
        // insert action from firing.
        body == null -> ""
        chapters.isEmpty() -> body
        else -> {
            // The index is clamped in case the chapter list got shorter. Example: body length
            // 1000, chapters at 0, 400 and 900. Index 1 gives substring(400, 900), and index 2
            // runs to the end, giving substring(900, 1000).
            val i = chapterIdx.coerceIn(0, chapters.lastIndex)
            val from = chapters[i].at.coerceIn(0, body.length)
            // Offsets past the end clamp to the body length, and `to` is never below `from`, so
            // substring cannot throw. A chapter at 1200 in a 1000-char body gives an empty
            // section.
            val to = (chapters.getOrNull(i + 1)?.at ?: body.length).coerceIn(from, body.length)
            body.substring(from, to)
        }
    }
    if (chapters.isNotEmpty()) {
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // An untitled chapter gets a numbered label counting from 1, so the third blank title
            // shows "第 3 段".
            chapters.forEachIndexed { i, c -> ChoiceChip(c.title.ifBlank { "第 ${i + 1} 段" }, i == chapterIdx) { chapterIdx = i } }
        }
    }
    // Lines are split on \n with blank lines dropped, and each is trimmed only when drawn. "a\n\n
    // b" becomes two paragraphs shown as "a" and "b".
    val paras = remember(section) { section.split("\n").filter { it.isNotBlank() } }
    LazyColumn(
        Modifier.weight(1f).fillMaxWidth(),
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 8.dp, bottom = 16.dp),
    ) {
        // Loading text appears only while body is null. The blank message covers both an
        // unreadable body ("") and a chapter that holds only whitespace.
        if (body == null) {
            item(key = "loading") { Text("正在读…", color = InkFaint, fontSize = 13.sp) }
        } else if (paras.isEmpty()) {
            item(key = "blank") { Text("这一条没有能读出来的字。", color = InkFaint, fontSize = 13.sp) }
        }
        // Index keys are unique within one section; switching chapter replaces the whole list.
        itemsIndexed(paras, key = { i, _ -> i }) { _, p ->
            Text(p.trim(), style = bodyTextStyle().copy(color = Ink), modifier = Modifier.padding(bottom = 10.dp))
        }
    }
    // 底栏：归了作品才能插进正文。
    Box(Modifier.fillMaxWidth().height(1.dp).background(LineFaint))
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            if (bookName != null) "归在《$bookName》" else "还没归属作品",
            Modifier.weight(1f), color = InkFaint, fontSize = 11.5.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // Unassigned items can only be assigned from here. Assigned ones get the insert action,
        // labelled per chapter when there are chapters.
        if (bookName == null) {
            Text(
                "归入作品", color = Accent, fontSize = 12.5.sp,
                modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onOwn)
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            )
        } else {
            Text(
                if (chapters.isEmpty()) "插入正文" else "这一章插入正文", color = Accent, fontSize = 12.5.sp,
                modifier = Modifier.clip(RoundedCornerShape(8.dp))
                    .clickable {
                        // A blank section, which includes the loading state, only triggers a
                        // notice. Otherwise the raw slice goes out untrimmed, and the parent
                        // closes the overlay before forwarding it with the item id.
                        if (section.isBlank()) onNotify("这一段是空的") else onSectionToBody(section)
                    }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            )
        }
    }
}
