/*
 * Renders the bookshelf page. It has a header with the book count and a plus button. When books
 * exist, it adds a filter row and sort chips that feed shelfShown. Below that comes either an
 * empty-state panel or an adaptive grid of BookCell covers that ends in a NewBookCell. Filter and
 * sort live in rememberSaveable state inside ShelfScreen, and the visible list is rebuilt only
 * when books, filter or sort changes. Every tap goes up through the callbacks, and a nudge bar is
 * appended at the bottom whenever aiReady is false.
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
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.data.Book
import com.daltedex.novel.ui.theme.LeziType
import com.daltedex.novel.ui.theme.LocalLeziColors
import com.daltedex.novel.ui.theme.Accent
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.InkFaint
import com.daltedex.novel.ui.theme.InkSoft
import com.daltedex.novel.ui.theme.Line
import com.daltedex.novel.ui.theme.LineFaint
import com.daltedex.novel.ui.theme.pageBackground
import com.daltedex.novel.ui.theme.PaperCard
import com.daltedex.novel.ui.theme.PaperSink

/** 书架：封皮网格 + 新建 / 导入入口。点封皮进书。 */
@Composable
fun ShelfScreen(
    books: List<Book>,
    loading: Boolean,
    onOpenBook: (String) -> Unit,
    onNewBook: () -> Unit,
    onImport: () -> Unit,
    aiReady: Boolean = true,
    onOpenStudio: () -> Unit = {},
) {
    // Both selections start at ALL and DEFAULT and survive recreation through rememberSaveable;
    // they are not reset when books changes, so a chosen filter stays applied after a book is
    // added.
    var filter by rememberSaveable { mutableStateOf(ShelfFilter.ALL) }
    var sort by rememberSaveable { mutableStateOf(ShelfSort.DEFAULT) }
    // 派生列表只在书目 / 筛选 / 排序变化时重算。
    val shown = remember(books, filter, sort) { shelfShown(books, filter, sort) }
    Column(Modifier.fillMaxSize().then(pageBackground(PaperCard))) {
        // 头：大标题 + 作品数 + 右上角加号新建作品
        Row(
            Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 12.dp, bottom = 4.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            Column(Modifier.weight(1f)) {
                Text("书架", color = Ink, style = LeziType.Display)
                Spacer(Modifier.height(4.dp))
                // The count uses books.size, the unfiltered total, so switching filter never
                // changes it: with 5 books, 2 of them done, it still reads 5 under the DONE
                // filter.
                Text(
                    if (loading) "读取中…" else "${books.size} 部作品",
                    color = InkFaint,
                    style = LeziType.Micro,
                )
            }
            // 加号：新建作品
            Box(
                Modifier.size(40.dp).clip(RoundedCornerShape(12.dp))
                    .pressable(0.94f, onClick = onNewBook),
                contentAlignment = Alignment.Center,
            ) {
                LeziIcon("plus", 21.dp, Ink)
            }
        }
        // 筛选 + 排序：只在有书时出（空书架不需要筛排）。
        if (books.isNotEmpty()) {
            // Ink is read once here so the drawBehind lambda below, which runs at draw time,
            // closes over a plain Color value.
            val ink = Ink
            Row(
                Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 4.dp, bottom = 0.dp),
                horizontalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                // One tab per ShelfFilter entry in declaration order; tapping sets filter, which
                // changes a key of the remember above and so reshapes the grid.
                ShelfFilter.entries.forEach { f ->
                    val sel = f == filter
                    Text(
                        f.label,
                        Modifier.clickable { filter = f }
                            .padding(bottom = 10.dp)
                            .drawBehind {
                                // drawBehind sits after padding(bottom = 10.dp), so size.height is
                                // the text height alone; a 2dp stroke centred 7dp below it spans 6
                                // to 8dp, staying inside the 10dp padding.
                                if (sel) drawLine(
                                    ink,
                                    Offset(0f, size.height + 7.dp.toPx()),
                                    Offset(size.width, size.height + 7.dp.toPx()),
                                    strokeWidth = 2.dp.toPx(),
                                    cap = StrokeCap.Round,
                                )
                            },
                        color = if (sel) ink else InkSoft,
                        fontSize = 14.sp,
                        fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
            // 分隔细线
            Box(Modifier.fillMaxWidth().height(1.dp).background(LineFaint))
            // 排序胶囊：选中时实色底反色字。
            Row(
                Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 12.dp, bottom = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Mirrors the filter row with one chip per ShelfSort entry; the selected chip gets
                // an Ink fill with PaperCard text.
                ShelfSort.entries.forEach { s ->
                    val sel = s == sort
                    Text(
                        s.label,
                        Modifier.clip(RoundedCornerShape(6.dp))
                            .background(if (sel) ink else PaperSink)
                            .clickable { sort = s }
                            .padding(horizontal = 11.dp, vertical = 6.dp),
                        color = if (sel) PaperCard else InkSoft,
                        fontSize = 11.5.sp,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
        }
        // The test is on books, not shown, so a filter that matches nothing still shows the grid
        // holding only the new-book cell rather than the empty-state page.
        if (books.isEmpty()) {
            // The weighted spacer still takes the leftover height, so the nudge bar below stays at
            // the bottom while loading.
            if (loading) {
                Spacer(Modifier.weight(1f))   // 读取中先空着，不出空态页
            } else {
                EmptyShelf(onNewBook, onImport, Modifier.weight(1f))
            }
        } else {
            // Adaptive fits as many columns of at least 96dp as the width allows: on a 360dp
            // screen, 320dp remain after the side paddings, and (320 + 12) / (96 + 12) rounds down
            // to 3 columns of about 98.7dp each.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(96.dp),
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 0.dp, bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Book ids are the item keys, so they must be unique within the list and must
                // differ from "__new__"; Compose rejects duplicate keys in a lazy grid.
                itemsIndexed(shown, key = { _, b -> b.id }) { _, b ->
                    BookCell(b, onClick = { onOpenBook(b.id) })
                }
                // 末尾格子：虚线小框新建作品
                item(key = "__new__") {
                    // Emitted after every book, so it always takes the last grid slot whatever
                    // filter or sort is active.
                    NewBookCell(onClick = onNewBook)
                }
            }
        }
        // AI 未就绪时出提醒条。
        if (!aiReady) AiNudge(onOpenStudio)
    }
}

/** 书架上显示的书：先按 [filter] 筛，再按 [sort] 排。 */
internal fun shelfShown(books: List<Book>, filter: ShelfFilter, sort: ShelfSort): List<Book> =
        books.filter {
            // The when covers every enum value: ALL keeps every book, and SERIAL and DONE split on
            // the done flag, so those two results together always make up ALL.
            when (filter) {
                ShelfFilter.ALL -> true
                ShelfFilter.SERIAL -> !it.done
                ShelfFilter.DONE -> it.done
            }
        }.let {
            when (sort) {
                // DEFAULT returns the filtered list in its incoming order, with no copy beyond the
                // one filter made.
                ShelfSort.DEFAULT -> it
                // Largest word count comes first, and ties are broken by name ascending: words
                // 5000 "B", 5000 "A" and 8000 "C" come out as C, A, B.
                ShelfSort.WORDS -> it.sortedWith(compareByDescending<Book> { b -> b.words }.thenBy { b -> b.name })
                // Strings compare by UTF-16 code units, so Chinese names follow code point order;
                // equal names keep their incoming order because sortedWith is stable.
                ShelfSort.NAME -> it.sortedWith(compareBy { b -> b.name })
            }
        }

/**
 * The caller's weight(1f) arrives through modifier and gives this column the leftover height, so
 * Arrangement.Center centres the texts and both buttons vertically.
 */
@Composable
private fun EmptyShelf(
    onNewBook: () -> Unit,
    onImport: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // 空书架：直接给出新建与导入两个入口。
    Column(
        modifier.fillMaxWidth().padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("书架还是空的", color = InkSoft, fontSize = 15.sp)
        Spacer(Modifier.height(6.dp))
        Text(
            "每部作品都是一棵树：正文、大纲、设定长在一起",
            color = InkFaint,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(22.dp))
        // 主按钮：新建第一部作品（强调色底）
        Text(
            "新建第一部作品",
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(Accent)
                .clickable(onClick = onNewBook)
                .padding(vertical = 13.dp),
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(10.dp))
        // 次按钮：导入已有备份
        Text(
            "已有一份备份？导入它",
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .border(1.dp, Line, RoundedCornerShape(10.dp))
                .clickable(onClick = onImport)
                .padding(vertical = 12.dp),
            color = InkSoft,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * A cover card for one grid item: a 3:4 cover coloured by coverColorOf(book.id), with the name and
 * word label under it. The whole column is wrapped in pressable with onClick.
 */
@Composable
fun BookCell(
    book: Book,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // isDark only raises the shadow alphas below, from 0.10 and 0.18 to 0.30 and 0.38.
    val dark = LocalLeziColors.current.isDark
    Column(
        modifier
            .clip(RoundedCornerShape(8.dp))
            .pressable(onClick = onClick),
    ) {
        // aspectRatio(0.75f) sets height to width / 0.75, so a 96dp-wide cell gets a 128dp cover;
        // shadow comes before clip and has clip = false, so the shadow is drawn outside the
        // rounded cover.
        Box(
            Modifier.fillMaxWidth().aspectRatio(0.75f)
                // 封皮阴影；暗色下加深。
                .shadow(
                    elevation = 6.dp,
                    shape = RoundedCornerShape(6.dp),
                    clip = false,
                    ambientColor = Color.Black.copy(alpha = if (dark) 0.30f else 0.10f),
                    spotColor = Color.Black.copy(alpha = if (dark) 0.38f else 0.18f),
                )
                .clip(RoundedCornerShape(6.dp))
                .background(coverColorOf(book.id))
                .border(1.dp, Color.White.copy(alpha = 0.14f), RoundedCornerShape(6.dp)),
        ) {
            // One char with a code above 0x2E80 is enough to pick vertical layout, so a mixed name
            // goes vertical too, with Latin letters also one per line.
            if (book.name.any { it.code > 0x2E80 }) {  // 有汉字→右上角竖排，最多八字
                // Takes the first 8 chars and puts each on its own line: "长夜未央" becomes the four
                // lines 长, 夜, 未, 央; longer names are cut with no ellipsis.
                val vertical = book.name.take(8).toCharArray().joinToString("\n")
                Text(
                    vertical,
                    Modifier.align(Alignment.TopEnd).padding(top = 10.dp, end = 9.dp),
                    color = Color.White.copy(alpha = 0.94f),
                    fontSize = 13.sp,
                    fontFamily = FontFamily.Serif,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 14.5.sp,
                    textAlign = TextAlign.End,
                )
            } else {
                // 其它书名：左下角横排，最多三行。
                Text(
                    book.name,
                    Modifier.align(Alignment.BottomStart).padding(start = 10.dp, end = 10.dp, bottom = 10.dp),
                    color = Color.White.copy(alpha = 0.94f),
                    fontSize = 13.sp,
                    fontFamily = FontFamily.Serif,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 17.sp,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // 封皮左上角"完结"贴纸。
            if (book.done) {
                // The sticker is TopStart while a vertical title is TopEnd, so the two start in
                // opposite corners of the cover.
                Text(
                    "完结",
                    Modifier
                        .align(Alignment.TopStart)
                        .padding(start = 7.dp, top = 7.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(Color.White.copy(alpha = 0.18f))
                        .padding(horizontal = 5.dp, vertical = 2.dp),
                    color = Color.White.copy(alpha = 0.92f),
                    fontSize = 9.sp,
                )
            }
        }
        Spacer(Modifier.height(7.dp))
        // 书名最多两行。
        Text(
            book.name,
            color = Ink,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 17.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(2.dp))
        // wordLabel is shown exactly as Book supplies it, cut to one line with an ellipsis.
        Text(book.wordLabel, color = InkFaint, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** 末尾占位格：0.75 比例虚线小框 + 加号图标。 */
@Composable
private fun NewBookCell(onClick: () -> Unit) {
    // Theme colours are captured as locals so the drawBehind lambda closes over fixed Color
    // values.
    val line = Line
    val paperSink = PaperSink
    Column(
        Modifier.clickable(onClick = onClick),  // 整列可点：图标 + "新建作品"字样都进得去
    ) {
        // Uses the same 0.75 ratio as the BookCell covers, so this cell lines up with the covers
        // in its grid row.
        Box(
            Modifier.fillMaxWidth().aspectRatio(0.75f)
                .clip(RoundedCornerShape(6.dp))
                .background(paperSink)
                .drawBehind {
                    // A dashed outline of 4dp dashes and 4dp gaps. It is drawn over the PaperSink
                    // fill because drawBehind comes after background, and under the plus icon
                    // because it is content-behind drawing.
                    drawRoundRect(
                        color = line,
                        cornerRadius = androidx.compose.ui.geometry.CornerRadius(6.dp.toPx()),
                        style = Stroke(
                            width = 1.dp.toPx(),
                            pathEffect = PathEffect.dashPathEffect(
                                floatArrayOf(4.dp.toPx(), 4.dp.toPx()),
                            ),
                        ),
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            LeziIcon("plus", 22.dp, InkFaint)
        }
        Spacer(Modifier.height(7.dp))
        Text("新建作品", color = InkFaint, fontSize = 13.sp)
    }
}
