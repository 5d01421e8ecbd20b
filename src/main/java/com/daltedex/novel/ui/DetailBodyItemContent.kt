/*
 * Draws one row of the book detail screen's lazy list. invoke picks the BodyRow at the given index
 * and maps its variant to a layout: intro, resume button, section head, search field, volume
 * headers, chapter rows or add-chapter rows. The private top-level helpers build the click and
 * text-change lambdas. Each lambda either forwards a chapter or volume id to a caller callback or
 * writes into caller-owned state (query, openVolumes, newVolumeOpen, chapterTarget, renameTarget).
 * Each lambda is wrapped in remember keyed on its inputs, so the same instance is reused across
 * recompositions until a key changes.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.data.Book
import com.daltedex.novel.data.Chapter
import com.daltedex.novel.data.Volume
import com.daltedex.novel.ui.theme.Accent
import com.daltedex.novel.ui.theme.AccentSoft
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.InkFaint
import com.daltedex.novel.ui.theme.InkSoft
import com.daltedex.novel.ui.theme.Line
import com.daltedex.novel.ui.theme.LocalBodyFont
import kotlin.collections.lastOrNull
import kotlin.text.isBlank
import kotlin.text.take

/**
 * Tapping a search hit opens its chapter through the caller's callback. The long-press helper
 * below only stores the chapter in chapterTarget, and whatever reads that state decides what
 * happens next.
 */
private fun hitClick(
    onOpenChapter: (Chapter) -> Unit,
    row: BodyRow.Hit,
) = { onOpenChapter(row.ch) }

private inline fun hitEdit(row: BodyRow.Hit, chapterTarget: androidx.compose.runtime.MutableState<Chapter?>) =
    { chapterTarget.value = row.ch }

/**
 * Chapter rows inside an open volume use the same split as hits: a tap opens the chapter, and a
 * long press (chapterEdit) sets chapterTarget.
 */
private fun chapterClick(
    onOpenChapter: (Chapter) -> Unit,
    row: BodyRow.ChapterRow,
) = { onOpenChapter(row.ch) }

private inline fun chapterEdit(
    row: BodyRow.ChapterRow,
    chapterTarget: androidx.compose.runtime.MutableState<Chapter?>,
) = { chapterTarget.value = row.ch }

/**
 * Negates the open flag carried by the row rather than reading the map entry. For example, tapping
 * a header whose row has open = true stores false under row.volume.id.
 */
private inline fun volumeToggle(
    openVolumes: SnapshotStateMap<String, Boolean>,
    row: BodyRow.VolumeHead,
) = { openVolumes[row.volume.id] = !row.open }

/**
 * A long press on a volume header only records the volume in renameTarget; nothing is renamed
 * here.
 */
private inline fun volumeRename(
    row: BodyRow.VolumeHead,
    renameTarget: androidx.compose.runtime.MutableState<Volume?>,
) = { renameTarget.value = row.volume }

/**
 * Passes the volume id stored on the add row, so the target volume is fixed when the row list is
 * built.
 */
private fun addChapterClick(
    onAddChapter: (String) -> Unit,
    row: BodyRow.AddChapter,
) = { onAddChapter(row.volumeId) }

/**
 * Resetting to the empty string hides the clear control and brings back the placeholder hint in
 * the search row.
 */
private inline fun clearQuery(query: androidx.compose.runtime.MutableState<String>) =
    { query.value = "" }

private inline fun queryChange(
    query: androidx.compose.runtime.MutableState<String>,
) = { v: String -> query.value = v }

/**
 * Toggles rather than sets, so tapping the new-volume label twice returns newVolumeOpen to its
 * earlier value.
 */
private inline fun newVolumeToggle(newVolumeOpen: androidx.compose.runtime.MutableState<Boolean>): () -> Unit {
    return { newVolumeOpen.value = !newVolumeOpen.value }
}

/**
 * Does nothing when no chapter was found. The resume button is also disabled in that case, so the
 * null check only guards the captured value.
 */
private fun resumeClick(
    chapter: Chapter?,
    onOpenChapter: (Chapter) -> Unit,
): () -> Unit = { if (chapter != null) onOpenChapter(chapter) }

/** Content of one row in the book detail screen's chapter list. */
internal class DetailBodyItemContent2(
    private val items: List<BodyRow>,
    private val book: Book,
    private val onOpenChapter: (Chapter) -> Unit,
    private val orderOf: HashMap<String, Int>,
    private val openVolumes: SnapshotStateMap<String, Boolean>,
    private val onAddChapter: (String) -> Unit,
    private val searching: Boolean,
    private val matched: List<Chapter>,
    private val newVolumeOpen: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val chapterTarget: MutableState<Chapter?>,
    private val renameTarget: MutableState<Volume?>,
) {
    /**
     * Requires 0 <= index < items.size, because items[index] throws for any other index. Only the
     * row's type chooses the layout; every other value comes from the constructor arguments.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        when (val row = items[index]) {
            BodyRow.Intro -> Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Cover placeholder: a 76 by 100 dp tinted box holding the first character of the
                // book name. An empty name leaves the box without text.
                Box(
                    Modifier
                        .size(76.dp, 100.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(AccentSoft),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        book.name.take(1),
                        color = Accent,
                        fontSize = 30.sp,
                        fontFamily = LocalBodyFont.current,
                    )
                }
                Spacer(Modifier.width(16.dp))
                Column(Modifier.weight(1f)) {
                    // The status badge is chosen only from book.done. The clip comes before the
                    // background so the fill follows the 4 dp rounded corners.
                    Text(
                        if (book.done) "已完结" else "连载中",
                        Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(AccentSoft)
                            .padding(horizontal = 7.dp, vertical = 3.dp),
                        color = Accent, fontSize = 11.sp,
                    )
                    Spacer(Modifier.height(10.dp))
                    // Whitespace-only intros count as blank. Text and color both test the same
                    // blankness, so the fallback text always appears in InkFaint and a real intro
                    // in InkSoft.
                    Text(
                        book.intro.takeIf { it.isNotBlank() } ?: "还没有简介",
                        color = if (book.intro.isBlank()) InkFaint else InkSoft,
                        fontSize = 13.sp,
                        lineHeight = 21.sp,
                        maxLines = 4,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }

            // Prefers the chapter whose id equals book.lastChapterId and falls back to the last
            // chapter in the list. For example, with chapters [a, b, c] and a lastChapterId
            // matching none of them, c is chosen. With no chapters, ch is null and the button is
            // disabled.
            BodyRow.Resume -> {
                val ch = book.chapters.firstOrNull { it.id == book.lastChapterId }
                    ?: book.chapters.lastOrNull()
                Button(
                    onClick = remember(ch, onOpenChapter) { resumeClick(ch, onOpenChapter) },
                    enabled = ch != null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp)
                        .height(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Accent),
                ) {
                    Text(
                        buildString {
                            // A chapter missing from orderOf is displayed with order 0. When ch is
                            // null the button label stays empty.
                            if (ch != null) append(ch.display(orderOf[ch.id] ?: 0))
                        },
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }

            // The summary counts every volume and chapter of the book and adds the match count
            // only while searching.
            BodyRow.Head -> SectionHead(
                "章节目录",
                buildString {
                    append("共 ${book.volumes.size} 卷 · ${book.chapters.size} 章")
                    if (searching) append(" · 匹配 ${matched.size} 章")
                    append(" · 点卷展开，点章进编辑器")
                },
                trailing = {
                    Text(
                        "＋ 新卷",
                        color = Accent,
                        fontSize = 12.sp,
                        modifier = Modifier.clickable(
                            onClick = remember(newVolumeOpen) { newVolumeToggle(newVolumeOpen) },
                        ),
                    )
                },
            )

            // Modifier order matters here. The outer padding sits outside the clip and border, so
            // the 1 dp outline is drawn 20 dp in from each side. The final 12 dp padding keeps the
            // content off that outline.
            BodyRow.Search -> Row(
                Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = 20.dp,
                        vertical = 2.dp,
                    )
                    .height(38.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .border(1.dp, Line, RoundedCornerShape(10.dp))
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("找", color = InkFaint, fontSize = 12.sp)
                Spacer(Modifier.width(8.dp))
                Box(Modifier.weight(1f)) {
                    // The hint is composed first in the same Box, so the empty field is layered
                    // over it. The hint disappears as soon as query holds any character.
                    if (query.value.isEmpty()) {
                        Text("输入章号或章名，例如「17」或「迷雾」",
                            color = InkFaint, fontSize = 12.sp)
                    }
                    // Every edit goes straight into query.value. The remembered lambda is rebuilt
                    // only if a different MutableState is passed in.
                    BasicTextField(
                        value = query.value,
                        onValueChange = remember(query) { queryChange(query) },
                        textStyle = TextStyle(color = Ink, fontSize = 12.5.sp),
                        cursorBrush = SolidColor(Accent),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // The clear control exists only while query is non-empty. Clicking it empties
                // query, which removes the control on the next recomposition.
                if (query.value.isNotEmpty()) Text(
                    "✕",
                    color = InkFaint,
                    fontSize = 12.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .clickable(
                            onClick = remember(query) { clearQuery(query) },
                        )
                        .padding(horizontal = 4.dp),
                )
            }

            // Echoes the current query text inside the message, so it changes as the user types.
            BodyRow.NoMatch -> Text(
                "没有匹配「${query.value}」的章节。",
                color = InkFaint, fontSize = 12.5.sp,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
            )

            is BodyRow.Hit -> TreeRow(
                indentDp = 0,
                head = row.ch.display(orderOf[row.ch.id] ?: 0),
                open = null,
                meta = if (row.where.isBlank()) "${row.ch.words} 字" else "${row.where} · ${row.ch.words} 字",
                onClick = remember(onOpenChapter, row) { hitClick(onOpenChapter, row) },
                onLongClick = remember(row) { hitEdit(row, chapterTarget) },
            )

            is BodyRow.VolumeHead -> TreeRow(
                indentDp = 0,
                head = row.label,
                open = row.open,
                meta = "${row.volume.chapters.size} 章",
                isVolume = true,
                onClick = remember(openVolumes, row) { volumeToggle(openVolumes, row) },
                onLongClick = remember(row) { volumeRename(row, renameTarget) },
            )

            is BodyRow.EmptyVolume -> Text(
                "这一卷还没有章节 —— 点下面的「＋ 新建一章」开始。",
                color = InkFaint, fontSize = 12.sp,
                modifier = Modifier.padding(
                    start = 20.dp + 30.dp,
                    end = 20.dp,
                    top = 8.dp, bottom = 8.dp,
                ),
            )

            is BodyRow.ChapterRow -> TreeRow(
                indentDp = 1,
                head = row.ch.display(orderOf[row.ch.id] ?: 0),
                open = null,
                meta = "${row.ch.words} 字",
                onClick = remember(onOpenChapter, row) { chapterClick(onOpenChapter, row) },
                onLongClick = remember(row) { chapterEdit(row, chapterTarget) },
            )

            is BodyRow.AddChapter -> TreeRow(
                indentDp = 1,
                head = "＋ 新建一章",
                open = null,
                meta = null,
                onClick = remember(onAddChapter, row) { addChapterClick(onAddChapter, row) },
                faint = true,
            )
        }
    }
}
