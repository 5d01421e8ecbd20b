/*
 * Builds the tool UI for the writing screen: a stateless grid of six tool buttons, and a dialog
 * that lays a chapter out as pages with ChapterPoster and exports one page as a PNG file. In the
 * dialog, a pager drives an int state that holds the current page, and the page counter and the
 * previous/next buttons read that state. Export works in two steps that must run in this order:
 * the page index is stored in a nullable state, and then the create-document picker opens. The
 * picker's result callback reads that index, clears it and writes the rendered bitmap to the
 * chosen file.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.ui.theme.InkFaint
import com.daltedex.novel.ui.theme.Line
import com.daltedex.novel.ui.theme.PaperCard
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.window.Dialog
import com.daltedex.novel.ui.theme.GlassSurface
import com.daltedex.novel.ui.theme.Accent
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.InkSoft
import kotlinx.coroutines.launch
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.daltedex.novel.ui.theme.AccentSoft
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.PagerScope

/**
 * Has no state of its own: each tile only calls the matching callback, so undo depth, search scope
 * and copy content all depend on what the caller passes in.
 */
@Composable
internal fun ToolsPanel(
    onMemo: () -> Unit,
    onCopy: () -> Unit,
    onPreview: () -> Unit,
    onFind: () -> Unit,
    onUndo: () -> Unit,
    onRedo: () -> Unit,
) {
    // The background sits on the outer column, so the spacer, the hint line and the tile rows all
    // share the PaperCard fill.
    Column(Modifier.fillMaxWidth().background(PaperCard)) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 0.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each tile has weight 1f, so the three tiles split the width left after two 9dp gaps.
            // On a 328dp row that gives (328 − 18) / 3 ≈ 103dp per tile.
            Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                ToolButton("↶", "撤销", Modifier.weight(1f), onUndo)
                ToolButton("↷", "重做", Modifier.weight(1f), onRedo)
                ToolButton("⌕", "查找", Modifier.weight(1f), onFind)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                ToolButton("✎", "快速备忘", Modifier.weight(1f), onMemo)
                ToolButton("⧉", "复制正文", Modifier.weight(1f), onCopy)
                ToolButton("▤", "预览 PNG", Modifier.weight(1f), onPreview)
            }
        }
        Spacer(Modifier.height(9.dp))
        // With one line and an ellipsis, a long hint is cut off at the end instead of wrapping, so
        // the panel's height stays fixed on narrow screens.
        Text(
            "撤销只退最近一步 · 查找只在本章内 · 备忘进灵感箱 · 复制取全文 · 预览排成图片",
            modifier = Modifier.padding(start = 17.dp, top = 0.dp, end = 17.dp, bottom = 10.dp),
            fontSize = 10.5.sp, color = InkFaint, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // A 1dp rule in the Line colour closes off the bottom of the panel.
        Box(Modifier.fillMaxWidth().height(1.dp).background(Line))
    }
}

/**
 * The caller's modifier comes first in the chain, so a weight passed in sizes the whole tile.
 * Clipping comes before clickable, so the press ripple stays inside the rounded 11dp corners.
 */
@Composable
private fun ToolButton(
    glyph: String,
    label: String,
    modifier: Modifier,
    onClick: () -> Unit
) {
    Column(
        modifier = modifier
            .height(58.dp)
            .clip(RoundedCornerShape(11.dp))
            .border(1.dp, Line, RoundedCornerShape(11.dp))
            .background(PaperCard)
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(glyph, color = Accent, fontSize = 15.sp)
        Spacer(Modifier.height(3.dp))
        Text(label, fontSize = 11.sp, color = Ink)
    }
}

/**
 * 把章节按页渲染成 PNG，可预览并逐页导出。
 */
@Composable
internal fun ChapterPngDialog(
    bookName: String,
    title: String,
    kind: String?,
    paragraphs: List<String>,
    onClose: () -> Unit,
    onToast: (String) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The poster is rebuilt only when one of the four keys changes. Any exception thrown while
    // building it becomes null, and null makes the dialog show the failure message instead of the
    // pager.
    val poster = remember(bookName, title, kind, paragraphs) {
        runCatching { ChapterPoster(bookName, title, kind, paragraphs) }.getOrNull()
    }
    // Holds a copy of the pager's current page. The counter, the enabled flags and the export
    // index all read this copy.
    val page = remember { mutableIntStateOf(0) }
    // 等待导出的页码，文件选择完成后才写入
    val pendingPage = remember { mutableStateOf<Int?>(null) }

    // The CreateDocument contract lets the user choose where the file goes. The callback gets a
    // null uri when the user cancels the picker.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("image/png")
    ) { uri ->
        val p = pendingPage.value
        // The pending index is cleared before anything else is checked, so a cancelled or failed
        // pick leaves no old page behind for the next result.
        pendingPage.value = null
        // If the pick is cancelled, or if there is no pending page or no poster, the callback
        // shows no toast and writes nothing.
        if (uri != null && p != null && poster != null) {
            runCatching {
                // openOutputStream can return null, and error() turns that into a thrown
                // exception, so the user sees it through the failure toast with its message.
                val out = context.contentResolver.openOutputStream(uri) ?: error("打不开目标文件")
                out.use {
                    // The page is rendered again here from the stored index; the preview bitmap is
                    // not reused. PNG is lossless, so the quality value 100 has no effect.
                    poster.renderPage(p).compress(Bitmap.CompressFormat.PNG, 100, it)
                }
            }.fold(
                onSuccess = { onToast("已导出 PNG") },
                onFailure = { onToast("导出失败：${it.message}") }
            )
        }
    }

    // A back press or a tap outside the dialog goes to onClose, the same as the close buttons.
    Dialog(onDismissRequest = onClose) {
        GlassSurface(RoundedCornerShape(18.dp), color = PaperCard) {
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(title, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                // The labelled return leaves only the Column lambda. The pager and the buttons
                // below it are skipped, and the title plus a close button stay on screen.
                if (poster == null) {
                    Text("生成失败：没有可渲染的正文。", fontSize = 12.sp)
                    Button(onClick = onClose) { Text("关闭") }
                    return@Column
                }
                val total = poster.pageCount
                val pagerState = rememberPagerState(pageCount = { total })
                // This effect is keyed on currentPage, so it starts again after every swipe or
                // animated scroll and copies the new page into the shared int state.
                LaunchedEffect(pagerState.currentPage) {
                    page.intValue = pagerState.currentPage
                }
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(440.dp)
                ) { index ->
                    val thumb = runCatching { poster.renderPage(index) }.getOrNull()
                    // The render is not remembered, so it runs again each time this page's content
                    // recomposes. A failed render shows a text message for that page only.
                    if (thumb != null) {
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .clip(RoundedCornerShape(12.dp))
                                .border(1.dp, Line, RoundedCornerShape(12.dp))
                                .background(Color(0xFFF1EADF)),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Fit scales the whole page into the 440dp area and keeps its aspect
                            // ratio. The description counts from 1, so index 0 of 3 reads as page
                            // 1 of 3.
                            Image(
                                bitmap = thumb.asImageBitmap(),
                                contentDescription = "章节长图预览（第${index + 1}/$total 页）",
                                contentScale = ContentScale.Fit
                            )
                        }
                    } else {
                        Text("预览渲染失败", modifier = Modifier.padding(16.dp))
                    }
                }
                Text(
                    text = "第 ${page.intValue + 1} / $total 页",
                    fontSize = 11.sp,
                    color = InkSoft
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The button is disabled on the first page, so the target is never below 0.
                    // The suspend scroll runs in the remembered scope because a click handler is
                    // not a coroutine.
                    TextButton(
                        onClick = {
                            scope.launch { pagerState.animateScrollToPage(page.intValue - 1) }
                        },
                        enabled = page.intValue > 0
                    ) { Text("上一页") }
                    // The button is disabled on the last page. With total = 3, it is off once the
                    // page reaches 2.
                    TextButton(
                        onClick = {
                            scope.launch { pagerState.animateScrollToPage(page.intValue + 1) }
                        },
                        enabled = page.intValue < total - 1
                    ) { Text("下一页") }
                    // The index must be stored before the launch because the result callback reads
                    // it. For example, book "X", title "Y" and page 1 give the suggested name
                    // "X-Y-2.png".
                    OutlinedButton(
                        onClick = {
                            pendingPage.value = page.intValue
                            launcher.launch("$bookName-$title-${page.intValue + 1}.png")
                        }
                    ) { Text("导出 PNG") }
                    TextButton(onClick = onClose) { Text("关闭") }
                }
            }
        }
    }
}

// Preview panel of the chapter PNG dialog: title, page count line, a pager of the
// poster pages, previous/next controls, a save button and a close button.
@Composable
private fun BoxScope.ChapterPosterPreviewContent(
    title: String,
    poster: ChapterPoster?,
    pageIndex: MutableIntState,
    scope: CoroutineScope,
    launcher: ManagedActivityResultLauncher<String, android.net.Uri?>,
    fileName: String,
    onClose: () -> Unit,
    saveRequest: MutableState<Int?>
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text("预览 · $title", color = Ink, fontSize = 16.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(4.dp))
        // When there is no poster, the subtitle says why. Otherwise it shows the page count and
        // the word count that the poster reports.
        Text(
            if (poster == null) "这一章排不出图（没有可显示的内容）"
            else "共 ${poster.pageCount} 页 · 全文 ${poster.words} 字 · 按 9:16 的一页纸排版",
            color = InkFaint,
            fontSize = 11.sp,
        )
        Spacer(Modifier.height(12.dp))

        // When there is no poster, the whole pager section is left out. Only the bottom row
        // remains, with its save action greyed out and disabled.
        if (poster != null) {
            val pagerState = rememberPagerState(pageCount = { poster.pageCount })
            // Keep the shown page index in step with the pager.
            LaunchedEffect(pagerState.currentPage) { pageIndex.intValue = pagerState.currentPage }
            // The frame clips the pager to 10dp corners at a fixed height of 400dp, and each page
            // is fitted inside it.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(400.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .border(1.dp, Line, RoundedCornerShape(10.dp)),
            ) {
                HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
                    PosterPage(poster = poster, i = page)
                }
            }
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // This flag reads the mirrored index, not the pager itself. It can therefore be
                // one frame behind a swipe until the LaunchedEffect above copies the new page
                // across.
                val canPrev = pageIndex.intValue > 0
                Text(
                    text = "‹ 上一页",
                    modifier = Modifier
                        .clip(RoundedCornerShape(9.dp))
                        .clickable(enabled = canPrev) {
                            scope.launch { pagerState.animateScrollToPage(pageIndex.intValue - 1) }
                        }
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    color = if (canPrev) InkSoft else InkFaint,
                    fontSize = 12.5.sp,
                )
                // Two spacers with equal weight split the leftover width evenly, which centres the
                // page counter between the two arrow labels.
                Spacer(Modifier.weight(1f))
                Text(
                    "第 ${pageIndex.intValue + 1} / ${poster.pageCount} 页",
                    color = InkFaint,
                    fontSize = 12.sp,
                )
                Spacer(Modifier.weight(1f))
                // With pageCount 4, the next-page action turns off at index 3, so the scroll
                // target stays inside the range of the pager.
                val canNext = pageIndex.intValue < poster.pageCount - 1
                Text(
                    text = "下一页 ›",
                    modifier = Modifier
                        .clip(RoundedCornerShape(9.dp))
                        .clickable(enabled = canNext) {
                            scope.launch { pagerState.animateScrollToPage(pageIndex.intValue + 1) }
                        }
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    color = if (canNext) InkSoft else InkFaint,
                    fontSize = 12.5.sp,
                )
            }
            Text(
                "翻页可以直接左右滑，也可以用上面的按钮。保存只存当前这一页 —— 一章排出来往往是好几页。",
                modifier = Modifier.padding(top = 8.dp),
                color = InkFaint,
                fontSize = 10.5.sp,
                lineHeight = 15.sp,
            )
        }

        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The save action's colour and enabled state both follow whether a poster exists. The
            // click handler records the current index and then opens the file picker.
            Text(
                text = "保存这一页 PNG",
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (poster != null) AccentSoft else Line)
                    .clickable(enabled = poster != null) {
                        savePageImage(launcher, fileName, title, pageIndex, saveRequest)
                    }
                    .padding(horizontal = 14.dp, vertical = 9.dp),
                color = if (poster != null) Accent else InkFaint,
                fontSize = 13.sp,
            )
            Spacer(Modifier.weight(1f))
            // Close only calls onClose. Any stored save index is left as it is.
            Text(
                text = "关闭",
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .clickable(onClick = onClose)
                    .padding(horizontal = 14.dp, vertical = 9.dp),
                color = InkSoft,
                fontSize = 13.sp,
            )
        }
    }
}

// Helpers for the chapter PNG dialog's pager: page count, page rendering,
// the page jump launchers, the save-file click handler, and the pane divider.
private fun pageCountOf(poster: ChapterPoster): Int = poster.pageCount

/**
 * The remember key is the page index alone, so the cached bitmap is tied to i and not to the
 * poster instance.
 */
@Composable
private fun PagerScope.PosterPage(poster: ChapterPoster, i: Int) {
    // Rendered once per page index.
    val bitmap = remember(i) { poster.renderPage(i) }
    // The image fills the pager page, and Fit keeps the whole page visible without cropping.
    androidx.compose.foundation.Image(
        bitmap = bitmap.asImageBitmap(),
        contentDescription = "第 ${i + 1} 页",
        modifier = androidx.compose.ui.Modifier.fillMaxSize(),
        contentScale = androidx.compose.ui.layout.ContentScale.Fit,
    )
}

/**
 * A non-suspend wrapper, so a click handler can start the backward jump in the given scope.
 */
private fun scrollPagerA(
    scope: kotlinx.coroutines.CoroutineScope,
    pager: androidx.compose.foundation.pager.PagerState,
    state: MutableIntState,
) {
    scope.launch { pagerJumpA(pager, state) }
}

/**
 * A non-suspend wrapper that starts the forward jump in the given scope.
 */
private fun scrollPagerB(
    scope: kotlinx.coroutines.CoroutineScope,
    pager: androidx.compose.foundation.pager.PagerState,
    state: MutableIntState,
) {
    scope.launch { pagerJumpB(pager, state) }
}

/**
 * The target is one below the stored index; a state of 3 scrolls to page 2. Nothing here clamps
 * the value.
 */
private suspend fun pagerJumpA(
    pager: androidx.compose.foundation.pager.PagerState,
    state: MutableIntState,
) {
    pager.animateScrollToPage(state.intValue - 1)
}

/**
 * The target is one above the stored index; a state of 1 scrolls to page 2. Bounds are left to the
 * caller.
 */
private suspend fun pagerJumpB(
    pager: androidx.compose.foundation.pager.PagerState,
    state: MutableIntState,
) {
    pager.animateScrollToPage(state.intValue + 1)
}

/**
 * The index is read once, so the stored page and the name in the file all agree even if the pager
 * moves afterwards. The index must be stored before the launch, because the result callback reads
 * activePageState. Index 0 gives a name ending in "-第1页.png".
 */
private fun savePageImage(
    launcher: ManagedActivityResultLauncher<String, *>,
    workName: String,
    chapterTitle: String,
    pageIndexState: MutableIntState,
    activePageState: MutableState<Int?>,
) {
    val idx = pageIndexState.intValue
    activePageState.value = idx
    launcher.launch("$workName-$chapterTitle-第${idx + 1}页.png")
}

/**
 * A 1dp vertical line in the Line colour that fills the height the parent gives it, used to divide
 * side-by-side panes.
 */
@Composable
internal fun PaneRule() {
    Box(
        Modifier
            .width(1.dp)
            .fillMaxHeight()
            .background(Line),
    )
}
