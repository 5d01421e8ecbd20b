package com.daltedex.novel.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import com.daltedex.novel.ui.theme.line
import kotlinx.coroutines.launch

// Helpers for the chapter PNG dialog's pager: page count, page rendering,
// the page jump launchers, the save-file click handler, and the pane divider.
private fun pageCountOf(poster: ChapterPoster): Int = poster.pageCount

@Composable
private fun PagerScope.PosterPage(poster: ChapterPoster, i: Int) {
    // Rendered once per page index.
    val bitmap = remember(i) { poster.renderPage(i) }
    androidx.compose.foundation.Image(
        bitmap = bitmap.asImageBitmap(),
        contentDescription = "第 ${i + 1} 页",
        modifier = androidx.compose.ui.Modifier.fillMaxSize(),
        contentScale = androidx.compose.ui.layout.ContentScale.Fit,
    )
}

private fun scrollPagerA(
    scope: kotlinx.coroutines.CoroutineScope,
    pager: androidx.compose.foundation.pager.PagerState,
    state: MutableIntState,
) {
    // The scroll animation suspends, so it runs in its own coroutine and the caller returns at
    // once.
    scope.launch { pagerJumpA(pager, state) }
}

private fun scrollPagerB(
    scope: kotlinx.coroutines.CoroutineScope,
    pager: androidx.compose.foundation.pager.PagerState,
    state: MutableIntState,
) {
    scope.launch { pagerJumpB(pager, state) }
}

private suspend fun pagerJumpA(
    pager: androidx.compose.foundation.pager.PagerState,
    state: MutableIntState,
) {
    // PagerState clamps the target to the page range, so stepping back from page 0 stays on page
    // 0.
    pager.animateScrollToPage(state.intValue - 1)
}

private suspend fun pagerJumpB(
    pager: androidx.compose.foundation.pager.PagerState,
    state: MutableIntState,
) {
    // As with stepping back, a target past the last page is clamped to the last page.
    pager.animateScrollToPage(state.intValue + 1)
}

private fun savePageImage(
    launcher: ManagedActivityResultLauncher<String, *>,
    workName: String,
    chapterTitle: String,
    pageIndexState: MutableIntState,
    activePageState: MutableState<Int?>,
) {
    val idx = pageIndex(pageIndexState)
    // The index is stored before the picker opens, so it is already set when the result comes
    // back.
    setPageIndex(activePageState, idx)
    // The suggested name is 1-based: index 2 gives "work-title-第3页.png".
    launcher.launch("$workName-$chapterTitle-第${idx + 1}页.png")
}

@Composable
private fun PaneRule() {
    Box(
        Modifier
            .width(1.dp)
            .fillMaxHeight()
            .background(line),
    )
}
