/*
 * Renders a book's detail page in Compose: a top bar, a body tab listing volumes and chapters (or
 * search hits), a docs tab showing the setting tree, and a set of dialogs. The screen holds only
 * UI state; every change to the book goes through the caller's callbacks, and the screen redraws
 * from the new book it is given. Each remembered flag or target, when true or non-null, shows one
 * AppDialog at the end of DetailScreen, and closing that dialog resets it. The body rows and the
 * doc rows are rebuilt into flat lists on every recomposition from book and the expand maps, and
 * LazyColumn renders those lists by index. The top-level composable values hold fixed glyphs, hint
 * text and button labels used as slot content.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.data.Book
import com.daltedex.novel.data.Chapter
import com.daltedex.novel.data.DocNode
import com.daltedex.novel.data.TextKey
import com.daltedex.novel.data.Volume
import com.daltedex.novel.data.volumeLabel
import com.daltedex.novel.ui.theme.Danger
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.InkFaint
import com.daltedex.novel.ui.theme.InkSoft
import com.daltedex.novel.ui.theme.Paper

/**
 * Slot content that draws a left-arrow glyph in Ink at 22sp.
 */
internal val lambda2089051312: @Composable () -> Unit = {
                Text("←", color = Ink, fontSize = 22.sp)
            }

/**
 * Slot content that draws an ellipsis glyph in InkSoft at 20sp.
 */
internal val lambda1181409145: @Composable () -> Unit = {
                Text("⋯", color = InkSoft, fontSize = 20.sp)
            }

/**
 * Explanatory hint placed as the first item of the docs tab, above the tree rows. Its
 * LazyItemScope receiver lets it be passed straight to item(content = ...).
 */
internal val detailOutlineHint: @Composable LazyItemScope.() -> Unit = {
                Text(
                    "大纲、卷纲、章纲、人物、势力、伏笔、情报……都放在这一棵树里。\n" +
                        "每一层都能写正文，也能继续往下挂 —— 大纲下面是卷纲，卷纲下面是章纲。\n" +
                        "它和正文是并排的两棵树，互不干扰 —— 先写哪个都行。",
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
                    color = InkFaint,
                    fontSize = 12.5.sp,
                    lineHeight = 20.sp,
                )
            }

/**
 * The RowScope receiver matches TextButton's content slot, so these label values can be passed as
 * content = ... without wrapping.
 */
internal val lambda195544621: @Composable RowScope.() -> Unit = { Text("取消") }

internal val lambda140602998: @Composable RowScope.() -> Unit = { Text("保存") }

internal val lambda1379665480: @Composable RowScope.() -> Unit = { Text("取消") }

internal val lambda1676939869: @Composable () -> Unit = { Text("作品信息") }

internal val lambda1085062795: @Composable RowScope.() -> Unit = { Text("创建") }

internal val lambda1689636023: @Composable RowScope.() -> Unit = { Text("取消") }

internal val lambda451274076: @Composable () -> Unit = { Text("新建一卷") }

internal val lambda1984238708: @Composable RowScope.() -> Unit = { Text("创建") }

internal val lambda463970230: @Composable RowScope.() -> Unit = { Text("取消") }

internal val lambda1961558588: @Composable RowScope.() -> Unit = { Text("保存") }

internal val lambda506569986: @Composable RowScope.() -> Unit = { Text("取消") }

internal val lambda144876969: @Composable RowScope.() -> Unit = { Text("保存") }

internal val lambda904735253: @Composable RowScope.() -> Unit = { Text("取消") }

/**
 * Draws nothing, for a slot that must be filled but should show no content.
 */
internal val lambda399655541: @Composable () -> Unit = {}

internal val lambda2130401046: @Composable RowScope.() -> Unit = { Text("取消") }

internal val lambda1796087311: @Composable () -> Unit = { Text("移到哪一卷？") }

internal val lambda1683388221: @Composable RowScope.() -> Unit = { Text("知道了") }

internal val lambda1193487914: @Composable () -> Unit = { Text("这一卷删不掉") }

internal val lambda457295826: @Composable RowScope.() -> Unit = { Text("知道了") }

internal val lambda407088297: @Composable RowScope.() -> Unit = { Text("继续") }

internal val lambda2015911984: @Composable RowScope.() -> Unit = { Text("取消") }

/**
 * 作品详情页（detail/{bookId}）：书的信息、正文（卷与章）和大纲设定树。
 * 点章节 / 设定进编辑器；长按卷、章、设定打开它的编辑框（改名、移动、删除、送入 AI、清空、导出）。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DetailScreen(
    book: Book,
    onBack: () -> Unit,
    onOpen: (TextKey) -> Unit,
    onEditBookMeta: (name: String, intro: String, done: Boolean) -> Unit,
    onAddVolume: (title: String) -> Unit,
    onRenameVolume: (volumeId: String, title: String) -> Unit,
    onMoveVolume: (volumeId: String, up: Boolean) -> Unit,
    onRemoveVolume: (volumeId: String) -> Boolean,
    onAddChapter: (volumeId: String) -> Unit,
    onRenameChapter: (chapterId: String, name: String) -> Unit,
    onMoveChapter: (chapterId: String, up: Boolean) -> Unit,
    onMoveChapterToVolume: (chapterId: String, volumeId: String) -> Unit,
    onRemoveChapter: (chapterId: String) -> Unit,
    onAddDoc: (parentId: String, title: String) -> Unit,
    onRenameDoc: (docId: String, title: String) -> Unit,
    onMoveDocTo: (docId: String, parentId: String, index: Int) -> Unit,
    onRemoveDoc: (docId: String) -> Int,
    onClearDoc: (docId: String) -> Boolean,
    onClearDocSubtree: (docId: String) -> Int,
    onToggleSent: (TextKey) -> Unit,
    onExportItem: (TextKey) -> Unit,
    onExportBook: () -> Unit,
    onOpenStats: () -> Unit,
    onNotify: (String) -> Unit,
) {
    // Plain remember is used, so the tab, the expand states and any open dialog survive
    // recomposition but are lost on a configuration change.
    val tab = remember { mutableStateOf(DetailTab.BODY) }
    val metaOpen = remember { mutableStateOf(false) }
    val newVolumeOpen = remember { mutableStateOf(false) }
    // A missing key counts as expanded because it is read as != false. Volumes therefore start
    // open, and only an explicit false collapses one.
    val openVolumes = remember { mutableStateMapOf<String, Boolean>() }
    // This uses the same rule as openVolumes: doc nodes are expanded unless their id maps to
    // false.
    val openDocs = remember { mutableStateMapOf<String, Boolean>() }
    val query = remember { mutableStateOf("") }
    // These targets hold the item as it was when its dialog opened. The dialogs look up the live
    // copy by id, so labels follow later edits.
    val volumeTarget = remember { mutableStateOf<Volume?>(null) }
    val chapterTarget = remember { mutableStateOf<Chapter?>(null) }
    val docTarget = remember { mutableStateOf<DocNode?>(null) }
    // A null parent means a new doc goes at the top level and is sent to onAddDoc with an empty
    // parent id.
    val newDocParent = remember { mutableStateOf<DocNode?>(null) }
    val newDocOpen = remember { mutableStateOf(false) }
    // A non-null value opens the "which volume" picker for this chapter.
    val moveTarget = remember { mutableStateOf<Chapter?>(null) }
    // Set when onRemoveVolume reports failure, which opens an explanation dialog.
    val volumeStuck = remember { mutableStateOf(false) }
    // Holds the doc that onRemoveDoc refused to delete (it returned 0), so its name can be shown.
    val docStuck = remember { mutableStateOf<DocNode?>(null) }
    // A pending clear that needs two confirmation steps before onClearDoc or onClearDocSubtree
    // runs.
    val clearJob = remember { mutableStateOf<ClearJob?>(null) }

    // 全书章节序号（从 1 起）。
    val orderOf = HashMap<String, Int>()
    // Positions count across all chapters of the book, not per volume. If volume 1 holds two
    // chapters, the first chapter of volume 2 gets 3. The map is not remembered and is rebuilt on
    // every recomposition.
    book.chapters.forEachIndexed { i, c -> orderOf[c.id] = i + 1 }
    // A query that is blank after trimming turns search off and restores the volume list.
    val q = query.value.trim()
    val searching = q.isNotEmpty()
    // A chapter matches when the query equals its book-wide number exactly or is contained in its
    // display text. The query "12" matches the twelfth chapter, and also any chapter whose display
    // contains "12".
    val matched = if (!searching) emptyList() else book.chapters.filter { c ->
        orderOf[c.id].toString() == q || c.display(orderOf[c.id] ?: 0).contains(q)
    }
    // The four fixed rows always come first. After them come either the search results or each
    // volume with its chapters.
    val bodyRows: List<BodyRow> = buildList {
        add(BodyRow.Intro)
        add(BodyRow.Resume)
        add(BodyRow.Head)
        add(BodyRow.Search)
        if (searching) {
            // NoMatch appears only while searching. Any matches follow as Hit rows in book order.
            if (matched.isEmpty()) add(BodyRow.NoMatch)
            matched.forEach { c ->
                val vi = book.volumes.indexOfFirst { v -> v.chapters.any { it.id == c.id } }
                add(BodyRow.Hit(c, if (vi < 0) "" else volumeLabel(vi + 1, book.volumes[vi].title)))
            }
        } else book.volumes.forEachIndexed { i, v ->
            val open = openVolumes[v.id] != false
            add(BodyRow.VolumeHead(v, volumeLabel(i + 1, v.title), open))
            if (open) {
                // An empty open volume shows a placeholder row and is still followed by its
                // AddChapter row.
                if (v.chapters.isEmpty()) add(BodyRow.EmptyVolume(v.id))
                v.chapters.forEach { add(BodyRow.ChapterRow(it)) }
                add(BodyRow.AddChapter(v.id))
            }
        }
    }
    // 设定树按展开状态压平成 (节点, 深度)。
    val docRows: List<Pair<DocNode, Int>> = buildList {
        // Depth-first pre-order walk: each node is added before its children, and a collapsed
        // node's whole subtree is skipped. For a top-level A with open child B, the rows are
        // (A,0),(B,1). If A is collapsed, only (A,0) appears.
        fun walk(parentId: String, depth: Int) {
            book.docsUnder(parentId).forEach { d ->
                add(d to depth)
                if (openDocs[d.id] != false) walk(d.id, depth + 1)
            }
        }
        // The empty string is the parent id of top-level docs.
        walk("", 0)
    }
    // Keyed on onOpen, so the same lambda instance is reused across recompositions until the
    // caller passes a different onOpen.
    val openChapter = remember(onOpen) { { c: Chapter -> onOpen(TextKey.Chapter(c.id)) } }
    val openDoc = remember(onOpen) { { d: DocNode -> onOpen(TextKey.Doc(d.id)) } }

    // statusBarsPadding keeps the top bar below the system status bar.
    Column(Modifier.fillMaxSize().background(Paper).statusBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().height(48.dp).padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back button hands navigation to the caller and changes no local state.
            IconButton(onClick = onBack, content = detailBackIcon)
            Text(
                book.name, Modifier.weight(1f), color = Ink, fontSize = 16.sp,
                fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // Opens the book info dialog, which also leads to statistics and whole-book export.
            IconButton(onClick = { metaOpen.value = true }, content = detailMoreIcon)
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp)) {
            // One clickable Text per DetailTab entry. The selected tab is drawn in Ink with medium
            // weight and the others in InkFaint.
            DetailTab.entries.forEach { t ->
                Text(
                    t.label,
                    Modifier.clickable { tab.value = t }.padding(end = 22.dp, top = 6.dp, bottom = 6.dp),
                    color = if (tab.value == t) Ink else InkFaint,
                    fontSize = 15.sp,
                    fontWeight = if (tab.value == t) FontWeight.Medium else FontWeight.Normal,
                )
            }
        }
        when (tab.value) {
            DetailTab.BODY -> {
                val content = DetailBodyItemContent2(
                    bodyRows, book, openChapter, orderOf, openVolumes, onAddChapter, searching,
                    matched, newVolumeOpen, query, chapterTarget, volumeTarget,
                )
                LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                    // Keys come from each row's key, so items keep their identity when rows are
                    // inserted or collapsed. LazyColumn requires these keys to be unique within
                    // the list. contentType groups rows by class for composition reuse.
                    items(
                        bodyRows.size,
                        key = { bodyRows[it].key },
                        contentType = DetailItemContentType({ it.javaClass }, bodyRows),
                    ) { i -> content(this, i) }
                    // A trailing spacer so the last row is not flush with the bottom edge.
                    item { Spacer(Modifier.height(40.dp)) }
                }
            }
            DetailTab.DOCS -> {
                // Built from the same docRows list used for the keys below, so index i refers to
                // the same node in both.
                val content = DetailItemContent(docRows, book, openDocs, openDoc, newDocParent, newDocOpen, docTarget)
                LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                    item(content = detailOutlineHint)
                    // Doc ids serve as keys. Each node is added at most once by walk, so the keys
                    // stay unique.
                    items(
                        docRows.size,
                        key = { docRows[it].first.id },
                        contentType = DetailItemContentType({ it.javaClass }, docRows),
                    ) { i -> content(this, i) }
                    item {
                        // Clears any earlier parent so this entry always creates a top-level doc.
                        TreeRow(0, "＋ 新建设定", null, null, onClick = {
                            newDocParent.value = null
                            newDocOpen.value = true
                        }, faint = true)
                    }
                    item { Spacer(Modifier.height(40.dp)) }
                }
            }
        }
    }

    // ── 作品信息 ──
    if (metaOpen.value) {
        // This state is created when the dialog enters composition and dropped when it closes.
        // Each opening starts from the current book values, and nothing reaches the book until
        // Save calls onEditBookMeta.
        val name = remember { mutableStateOf(book.name) }
        val intro = remember { mutableStateOf(book.intro) }
        val done = remember { mutableStateOf(book.done) }
        AppDialog(
            onDismiss = { metaOpen.value = false },
            confirmButton = {
                TextButton(onClick = {
                    onEditBookMeta(name.value, intro.value, done.value)
                    metaOpen.value = false
                }, content = detailMetaSaveLabel)
            },
            dismissButton = { TextButton(onClick = { metaOpen.value = false }, content = detailMetaCancelLabel) },
            title = detailMetaTitle,
            body = {
                Column {
                    OutlinedTextField(name.value, { name.value = it }, label = { Text("书名") }, singleLine = true)
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(intro.value, { intro.value = it }, label = { Text("简介") }, minLines = 3)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(done.value, { done.value = it })
                        Text("已完结", color = Ink, fontSize = 14.sp)
                    }
                    Row {
                        // Both buttons close the dialog before calling out, so it does not stay
                        // open behind the next screen.
                        TextButton(onClick = { metaOpen.value = false; onOpenStats() }) { Text("写作统计") }
                        TextButton(onClick = { metaOpen.value = false; onExportBook() }) { Text("导出全书") }
                    }
                }
            },
        )
    }

    // ── 新建一卷 ──
    if (newVolumeOpen.value) {
        // Starts empty on every opening. An empty title is passed through unchanged, and the
        // field's label marks the name as optional.
        val title = remember { mutableStateOf("") }
        AppDialog(
            onDismiss = { newVolumeOpen.value = false },
            confirmButton = {
                TextButton(onClick = {
                    onAddVolume(title.value)
                    newVolumeOpen.value = false
                }, content = detailNewVolumeCreateLabel)
            },
            dismissButton = { TextButton(onClick = { newVolumeOpen.value = false }, content = detailNewVolumeCancelLabel) },
            title = detailNewVolumeTitle,
            body = { OutlinedTextField(title.value, { title.value = it }, label = { Text("卷名（可不填）") }, singleLine = true) },
        )
    }

    // ── 新建设定（挂在 newDocParent 下；为空时放在最外层）──
    if (newDocOpen.value) {
        // The parent is captured when the dialog composes. The create button uses that node even
        // if newDocParent changes later.
        val parent = newDocParent.value
        val title = remember { mutableStateOf("") }
        // On create, the parent is also marked expanded in openDocs, so the new child is visible
        // in the tree at once.
        AppDialog(
            onDismiss = { newDocOpen.value = false },
            confirmButton = {
                TextButton(onClick = {
                    onAddDoc(parent?.id ?: "", title.value)
                    if (parent != null) openDocs[parent.id] = true
                    newDocOpen.value = false
                }, content = detailNewDocCreateLabel)
            },
            dismissButton = { TextButton(onClick = { newDocOpen.value = false }, content = detailNewDocCancelLabel) },
            title = { Text(if (parent == null) "新建设定" else "在「${parent.display}」下新建") },
            body = { OutlinedTextField(title.value, { title.value = it }, label = { Text("标题") }, singleLine = true) },
        )
    }

    // ── 卷：改名 / 移动 / 删除 ──
    volumeTarget.value?.let { v ->
        val vi = book.volumes.indexOfFirst { it.id == v.id }
        // Keyed on the volume id, so opening a different volume resets the field instead of
        // reusing the earlier text.
        val title = remember(v.id) { mutableStateOf(v.title) }
        val close = { volumeTarget.value = null }
        AppDialog(
            onDismiss = close,
            confirmButton = {
                TextButton(onClick = { onRenameVolume(v.id, title.value); close() }, content = detailRenameSaveLabel)
            },
            dismissButton = { TextButton(onClick = close, content = detailRenameVolumeCancelLabel) },
            title = { Text(volumeLabel(vi + 1, v.title)) },
            body = {
                Column {
                    OutlinedTextField(title.value, { title.value = it }, label = { Text("卷名") }, singleLine = true)
                    FlowRow {
                        // Move buttons are enabled by index. With three volumes, vi = 0 disables
                        // Up and vi = 2 disables Down, since 2 is not in 0 until 2. If the volume
                        // is gone (vi = -1), both are disabled.
                        TextButton(onClick = { onMoveVolume(v.id, true) }, enabled = vi > 0) { Text("上移") }
                        TextButton(onClick = { onMoveVolume(v.id, false) }, enabled = vi in 0 until book.volumes.size - 1) { Text("下移") }
                        // The dialog closes before removal is attempted. A false result from
                        // onRemoveVolume opens the explanation dialog instead of this one.
                        TextButton(onClick = {
                            close()
                            if (!onRemoveVolume(v.id)) volumeStuck.value = true
                        }) { Text("删除", color = Danger) }
                    }
                }
            },
        )
    }

    // ── 章：改名 / 移动 / 移到别卷 / 送入 AI / 导出 / 删除 ──
    chapterTarget.value?.let { c ->
        val live = book.chapters.firstOrNull { it.id == c.id } ?: c
        // If no volume holds the chapter, inVol is empty and ci is -1, which disables both move
        // buttons.
        val vol = book.volumeOf(c.id)
        val inVol = vol?.chapters.orEmpty()
        val ci = inVol.indexOfFirst { it.id == c.id }
        // An unnamed chapter starts with an empty field rather than its display text, so saving
        // without typing does not store a generated name.
        val name = remember(c.id) { mutableStateOf(if (c.named) c.name else "") }
        val close = { chapterTarget.value = null }
        AppDialog(
            onDismiss = close,
            confirmButton = {
                TextButton(onClick = { onRenameChapter(c.id, name.value); close() }, content = detailRenameChapterSaveLabel)
            },
            dismissButton = { TextButton(onClick = close, content = detailRenameChapterCancelLabel) },
            title = { Text(live.display(orderOf[c.id] ?: 0)) },
            body = {
                Column {
                    OutlinedTextField(name.value, { name.value = it }, label = { Text("章名") }, singleLine = true)
                    FlowRow {
                        // Up and Down move only within the chapter's own volume, checked against
                        // inVol in the same way as the volume buttons.
                        TextButton(onClick = { onMoveChapter(c.id, true) }, enabled = ci > 0) { Text("上移") }
                        TextButton(onClick = { onMoveChapter(c.id, false) }, enabled = ci in 0 until inVol.size - 1) { Text("下移") }
                        // Moving needs at least two volumes. This dialog closes first, and the
                        // picker opens with the same chapter.
                        TextButton(onClick = { close(); moveTarget.value = c }, enabled = book.volumes.size > 1) { Text("移到别卷") }
                        // Toggling keeps the dialog open. The label reads live.sent, so it flips
                        // once the caller passes an updated book.
                        TextButton(onClick = { onToggleSent(TextKey.Chapter(c.id)) }) {
                            Text(if (live.sent) "不再送入 AI" else "送入 AI")
                        }
                        // Export and delete both close the dialog before calling out, so it never
                        // shows a chapter that has just been removed.
                        TextButton(onClick = { close(); onExportItem(TextKey.Chapter(c.id)) }) { Text("导出") }
                        TextButton(onClick = { close(); onRemoveChapter(c.id) }) { Text("删除", color = Danger) }
                    }
                }
            },
        )
    }

    // ── 移到哪一卷？──
    moveTarget.value?.let { c ->
        val from = book.volumeOf(c.id)?.id
        AppDialog(
            onDismiss = { moveTarget.value = null },
            confirmButton = detailMoveNoConfirm,
            dismissButton = { TextButton(onClick = { moveTarget.value = null }, content = detailMoveCancelLabel) },
            title = detailMoveTitle,
            body = {
                Column {
                    // Labels use 1-based positions in book order, so "volume 3" here matches the
                    // third volume on the body tab.
                    book.volumes.forEachIndexed { i, v ->
                        if (v.id != from) TextButton(onClick = {
                            onMoveChapterToVolume(c.id, v.id)
                            moveTarget.value = null
                        }) { Text(volumeLabel(i + 1, v.title)) }
                    }
                }
            },
        )
    }

    // ── 这一卷删不掉 ──
    if (volumeStuck.value) {
        // Shown after onRemoveVolume returns false. It has only an OK button and changes nothing.
        AppDialog(
            onDismiss = { volumeStuck.value = false },
            confirmButton = { TextButton(onClick = { volumeStuck.value = false }, content = detailVolumeStuckOkLabel) },
            title = detailVolumeStuckTitle,
            body = { Text("卷里还有章节，或者它是最后一卷。先把章节挪走或删掉，再删这一卷。") },
        )
    }

    // ── 设定：改名 / 移动 / 送入 AI / 清空 / 导出 / 删除 ──
    docTarget.value?.let { d ->
        val live = book.docs.firstOrNull { it.id == d.id } ?: d
        // Siblings share the target's parent id. si is the doc's position among them and bounds
        // the move buttons.
        val sibs = book.docsUnder(d.parentId)
        val si = sibs.indexOfFirst { it.id == d.id }
        val title = remember(d.id) { mutableStateOf(d.title) }
        val close = { docTarget.value = null }
        // Captures the id and the current display label so the clear dialogs can name the node
        // after this dialog closes.
        val ref = NodeRef(d.id, live.display, false)
        AppDialog(
            onDismiss = close,
            confirmButton = {
                TextButton(onClick = { onRenameDoc(d.id, title.value); close() }, content = detailRenameSaveLabel)
            },
            dismissButton = { TextButton(onClick = close, content = detailRenameDocCancelLabel) },
            title = { Text(live.display) },
            body = {
                Column {
                    OutlinedTextField(title.value, { title.value = it }, label = { Text("标题") }, singleLine = true)
                    FlowRow {
                        // Moves pass the same parent and a neighbouring index. For si = 2, Up
                        // sends index 1 and Down sends 3. How the index is applied is up to
                        // onMoveDocTo.
                        TextButton(onClick = { onMoveDocTo(d.id, d.parentId, si - 1) }, enabled = si > 0) { Text("上移") }
                        TextButton(onClick = { onMoveDocTo(d.id, d.parentId, si + 1) }, enabled = si in 0 until sibs.size - 1) { Text("下移") }
                        TextButton(onClick = { onToggleSent(TextKey.Doc(d.id)) }) {
                            Text(if (live.sent) "不再送入 AI" else "送入 AI")
                        }
                        // Closes this dialog first, so only the clear confirmation is on screen.
                        TextButton(onClick = { close(); clearJob.value = ClearJob(ref, ClearScope.Node) }) { Text("清空") }
                        // The subtree option appears only when the node has children.
                        if (book.hasChildren(d.id)) {
                            TextButton(onClick = { close(); clearJob.value = ClearJob(ref, ClearScope.Subtree) }) { Text("清空下级") }
                        }
                        TextButton(onClick = { close(); onExportItem(TextKey.Doc(d.id)) }) { Text("导出") }
                        // onRemoveDoc returns a count. Zero opens the explanation dialog with the
                        // live node, so it shows the current name.
                        TextButton(onClick = {
                            close()
                            if (onRemoveDoc(d.id) == 0) docStuck.value = live
                        }) { Text("删除", color = Danger) }
                    }
                }
            },
        )
    }

    // ── 这一篇删不掉（大纲根）──
    docStuck.value?.let { d ->
        AppDialog(
            onDismiss = { docStuck.value = null },
            confirmButton = { TextButton(onClick = { docStuck.value = null }, content = detailDocStuckOkLabel) },
            title = { Text("「${d.display}」删不掉") },
            body = { Text("大纲是整棵设定树的根，它和挂着它的节点都删不掉；可以改名或清空。") },
        )
    }

    // ── 清空：先说明，再确认 ──
    clearJob.value?.let { job ->
        val close = { clearJob.value = null }
        // Two steps. At step 1 the confirm button only advances a copy of the job to step 2. At
        // any other step it closes the dialog and runs the clear. Cancel or dismiss at either step
        // drops the job without clearing.
        AppDialog(
            onDismiss = close,
            confirmButton = {
                if (job.step == 1) {
                    // Replacing the whole job recomposes the dialog with the step 2 warning and
                    // the destructive button.
                    TextButton(onClick = { clearJob.value = job.copy(step = 2) }, content = detailClearContinueLabel)
                } else {
                    TextButton(onClick = {
                        close()
                        when (job.scope) {
                            // onClearDoc returns false when the node had nothing to clear, and the
                            // notice says so instead of claiming it was cleared.
                            ClearScope.Node -> onNotify(
                                if (onClearDoc(job.target.id)) "「${job.target.label}」已清空" else "「${job.target.label}」本来就是空的"
                            )
                            // The returned count goes into the notice, so clearing three docs
                            // reports 3. A count of 0 reports that there was nothing below to
                            // clear.
                            ClearScope.Subtree -> onNotify(
                                onClearDocSubtree(job.target.id).let { n ->
                                    if (n > 0) "「${job.target.label}」下面清空了 $n 篇" else "「${job.target.label}」下面没有要清空的"
                                }
                            )
                        }
                    }) { Text("清空", color = Danger) }
                }
            },
            dismissButton = { TextButton(onClick = close, content = detailClearCancelLabel) },
            title = {
                Text(
                    when (job.scope) {
                        // The title names the target, and for the subtree scope it states that
                        // everything below the node is affected.
                        ClearScope.Node -> "清空「${job.target.label}」"
                        ClearScope.Subtree -> "清空「${job.target.label}」下面的全部设定"
                    }
                )
            },
            body = {
                Text(
                    if (job.step == 1) when (job.scope) {
                        // The step 1 text explains what each scope keeps. Step 2 shows a single
                        // final warning for both scopes.
                        ClearScope.Node -> "正文会被清空，「送入 AI」也会取消。节点本身和它下面的内容都还在。"
                        ClearScope.Subtree -> "下面每一篇的正文都会被清空，「送入 AI」也会取消；它自己的正文和整棵结构都不动。"
                    } else "清空的正文不进回收站。确定吗？"
                )
            },
        )
    }
}
