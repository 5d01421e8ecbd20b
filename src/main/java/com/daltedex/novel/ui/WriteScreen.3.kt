package com.daltedex.novel.ui

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.daltedex.novel.ui.theme.GlassSurface
import com.daltedex.novel.ui.theme.accent
import com.daltedex.novel.ui.theme.ink
import com.daltedex.novel.ui.theme.inkSoft
import com.daltedex.novel.ui.theme.line
import com.daltedex.novel.ui.theme.paperCard
import kotlinx.coroutines.launch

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
            .border(1.dp, line, RoundedCornerShape(11.dp))
            .background(paperCard)
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(glyph, color = accent, fontSize = 15.sp)
        Spacer(Modifier.height(3.dp))
        Text(label, fontSize = 11.sp, color = ink)
    }
}

/**
 * 把章节按页渲染成 PNG，可预览并逐页导出。
 */
@Composable
private fun ChapterPngDialog(
    bookName: String,
    title: String,
    kind: String,
    paragraphs: List<String>,
    onClose: () -> Unit,
    onToast: (String) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Rebuilt only when one of these inputs changes. A constructor failure becomes null, and the
    // dialog shows an error instead of crashing.
    val poster = remember(bookName, title, kind, paragraphs) {
        runCatching { ChapterPoster(bookName, title, kind, paragraphs) }.getOrNull()
    }
    // Zero-based. Shown to the user as page + 1.
    val page = remember { mutableIntStateOf(0) }
    // 等待导出的页码，文件选择完成后才写入
    val pendingPage = remember { mutableStateOf<Int?>(null) }

    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("image/png")
    ) { uri ->
        val p = pendingPage.value
        // Cleared before the uri check, so a cancelled picker (null uri) cannot leave a stale page
        // number for the next result.
        pendingPage.value = null
        if (uri != null && p != null && poster != null) {
            runCatching {
                // A null stream is turned into an exception so it reaches onFailure and is
                // reported as a toast along with every other write error.
                val out = context.contentResolver.openOutputStream(uri) ?: error("打不开目标文件")
                out.use {
                    // The page is rendered again at export time rather than reusing the preview
                    // bitmap. PNG is lossless, so the quality value of 100 has no effect.
                    poster.renderPage(p).compress(Bitmap.CompressFormat.PNG, 100, it)
                }
            }.fold(
                onSuccess = { onToast("已导出 PNG") },
                onFailure = { onToast("导出失败：${it.message}") }
            )
        }
    }

    Dialog(onDismissRequest = onClose) {
        GlassSurface(RoundedCornerShape(18.dp), containerColor = paperCard) {
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(title, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                if (poster == null) {
                    Text("生成失败：没有可渲染的正文。", fontSize = 12.sp)
                    Button(onClick = onClose) { Text("关闭") }
                    // Returning early here means no pager state is created when there is nothing
                    // to render.
                    return@Column
                }
                val total = poster.totalPages
                val pagerState = rememberPagerState(pageCount = { total })
                // Keeps page in step with swipes as well as button scrolls. The counter, the
                // buttons and the export all read page, not pagerState.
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
                    // A failed render affects only that page. The other pages still preview.
                    if (thumb != null) {
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .clip(RoundedCornerShape(12.dp))
                                .border(1.dp, line, RoundedCornerShape(12.dp))
                                .background(Color(0xFFF1EADF)),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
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
                    color = inkSoft
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Enabled only above page 0, so the scroll target never goes below 0.
                    TextButton(
                        onClick = {
                            scope.launch { pagerState.animateScrollToPage(page.intValue - 1) }
                        },
                        enabled = page.intValue > 0
                    ) { Text("上一页") }
                    // Enabled only below total - 1, so the scroll target never passes the last
                    // page.
                    TextButton(
                        onClick = {
                            scope.launch { pagerState.animateScrollToPage(page.intValue + 1) }
                        },
                        enabled = page.intValue < total - 1
                    ) { Text("下一页") }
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
