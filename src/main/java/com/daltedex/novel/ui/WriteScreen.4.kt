package com.daltedex.novel.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.ui.theme.accent
import com.daltedex.novel.ui.theme.accentSoft
import com.daltedex.novel.ui.theme.ink
import com.daltedex.novel.ui.theme.inkFaint
import com.daltedex.novel.ui.theme.inkSoft
import com.daltedex.novel.ui.theme.line
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    saveRequest: MutableState<PendingPosterSave?>
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text("预览 · $title", color = ink, fontSize = 16.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(4.dp))
        Text(
            if (poster == null) "这一章排不出图（没有可显示的内容）"
            else "共 ${poster.pageCount} 页 · 全文 ${poster.words} 字 · 按 9:16 的一页纸排版",
            color = inkFaint,
            fontSize = 11.sp,
        )
        Spacer(Modifier.height(12.dp))

        // With no poster, the pager, the page buttons and the hint are all left out. Only the
        // message line and the save and close buttons remain, with save disabled.
        if (poster != null) {
            // The page count is read from the poster passed in, so the pager never offers a page
            // past the last one.
            val pagerState = rememberPagerState(pageCount = { poster.pageCount })
            // Keep the shown page index in step with the pager.
            LaunchedEffect(pagerState.currentPage) { pageIndex.intValue = pagerState.currentPage }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(400.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .border(1.dp, line, RoundedCornerShape(10.dp)),
            ) {
                HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
                    PagerPosterPage(poster = poster, page = page)
                }
            }
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Both buttons read pageIndex rather than the pager state, so their enabled flags
                // follow the same index the save uses.
                val canPrev = pageIndex.intValue > 0
                Text(
                    text = "‹ 上一页",
                    modifier = Modifier
                        .clip(RoundedCornerShape(9.dp))
                        .clickable(enabled = canPrev) {
                            // canPrev guarantees pageIndex is at least 1 here, so the target page
                            // is never below 0.
                            scope.launch { pagerState.animateScrollToPage(pageIndex.intValue - 1) }
                        }
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    color = if (canPrev) inkSoft else inkFaint,
                    fontSize = 12.5.sp,
                )
                Spacer(Modifier.weight(1f))
                // The index is zero-based, so the first of three pages reads "第 1 / 3 页".
                Text(
                    "第 ${pageIndex.intValue + 1} / ${poster.pageCount} 页",
                    color = inkFaint,
                    fontSize = 12.sp,
                )
                Spacer(Modifier.weight(1f))
                // With a single page, pageCount - 1 is 0, so both canPrev and canNext are false
                // and both buttons stay disabled.
                val canNext = pageIndex.intValue < poster.pageCount - 1
                Text(
                    text = "下一页 ›",
                    modifier = Modifier
                        .clip(RoundedCornerShape(9.dp))
                        .clickable(enabled = canNext) {
                            // canNext guarantees the target is at most pageCount - 1.
                            scope.launch { pagerState.animateScrollToPage(pageIndex.intValue + 1) }
                        }
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    color = if (canNext) inkSoft else inkFaint,
                    fontSize = 12.5.sp,
                )
            }
            Text(
                "翻页可以直接左右滑，也可以用上面的按钮。保存只存当前这一页 —— 一章排出来往往是好几页。",
                modifier = Modifier.padding(top = 8.dp),
                color = inkFaint,
                fontSize = 10.5.sp,
                lineHeight = 15.sp,
            )
        }

        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "保存这一页 PNG",
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (poster != null) accentSoft else line)
                    .clickable(enabled = poster != null) {
                        // The page saved is whatever pageIndex holds, which the effect above keeps
                        // in step with the page the pager settled on, so a swipe and a button tap
                        // both pick the saved page.
                        saveCurrentPageAsPng(launcher, fileName, title, pageIndex, saveRequest)
                    }
                    .padding(horizontal = 14.dp, vertical = 9.dp),
                color = if (poster != null) accent else inkFaint,
                fontSize = 13.sp,
            )
            Spacer(Modifier.weight(1f))
            Text(
                text = "关闭",
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .clickable(onClick = onClose)
                    .padding(horizontal = 14.dp, vertical = 9.dp),
                color = inkSoft,
                fontSize = 13.sp,
            )
        }
    }
}
