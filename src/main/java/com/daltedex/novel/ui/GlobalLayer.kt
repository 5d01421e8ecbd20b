/*
 * Builds the app's top-level screen: a five-page horizontal pager above a bottom tab bar.
 * GlobalLayer takes all data and callbacks from its caller and passes a subset to each page's
 * screen. Its only state is the pager state and a coroutine scope. The tab bar and the pager share
 * that one pager state: swiping changes currentPage, which the tab bar reads to pick its
 * highlight, and tapping a tab starts an animated scroll on the same state. The page indexes 0 to
 * 4 must agree in the pager's page count, the when branches and the tab list.
 */
package com.daltedex.novel.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.daltedex.novel.data.Agent
import com.daltedex.novel.data.Book
import com.daltedex.novel.data.LibItem
import com.daltedex.novel.data.Session
import com.daltedex.novel.data.UsageSummary
import com.daltedex.novel.data.WorkGroup
import com.daltedex.novel.ui.theme.Accent
import com.daltedex.novel.ui.theme.controlSurface
import com.daltedex.novel.ui.theme.InkFaint
import com.daltedex.novel.ui.theme.IsGlass
import com.daltedex.novel.ui.theme.Line
import com.daltedex.novel.ui.theme.Paper
import com.daltedex.novel.ui.theme.PaperCard
import com.daltedex.novel.ui.theme.PaperSink

import kotlin.math.abs

import kotlinx.coroutines.launch

// ━━ 全局岛层（书架 / 工作台 / 资料库 / 工作室 / 我的）━━━━━━━━━━━━━━━━━━
// 底部标签栏 + 左右手势滑动切岛。

@Composable
fun GlobalLayer(
    books: List<Book>,
    lib: List<LibItem>,
    dailyTarget: Int = DefaultDailyTarget,
    usage: UsageSummary,
    onTickUsage: () -> Unit,
    loading: Boolean,
    currentBook: Book?,
    hasUpdate: Boolean,
    versionName: String,
    onOpenBook: (String) -> Unit,
    onNewBook: () -> Unit,
    onImportFromShelf: () -> Unit,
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
    onOpenSettings: () -> Unit,
    onOpenTrash: () -> Unit = {},
    onOpenTimeline: () -> Unit = {},
    onOpenBookStats: (String?) -> Unit,
    onOpenStats: () -> Unit = {},
    agentIndex: Int,
    agents: List<Agent> = emptyList(),
    agentConnected: (String) -> Boolean,
    onOpenAgentManage: () -> Unit,
    onOpenModels: () -> Unit = {},
    embeddingReady: Boolean = false,
    onOpenAgent: (String) -> Unit = {},
    onNewAgent: () -> Unit = {},
    accountEmail: String?,
    accountNo: String,
    accountKind: String,
    accountTier: String,
    aiReady: Boolean = true,
    onOpenLogin: () -> Unit,
    onOpenMember: () -> Unit,
    aiBusy: String? = null,
    workspace: WorkspaceActions,
    workGroups: List<WorkGroup>,
    allSessions: List<Session>,
    workspaceNameOf: (String) -> String,
    onNotify: (String) -> Unit,
) {
    // The scope is needed because animateScrollToPage is a suspend function, and the tab click
    // handler runs outside any coroutine.
    val scope = rememberCoroutineScope()
    // The page count 5 must match the five tab items and the when branches below; a tab index
    // outside 0..4 would have no page to scroll to.
    val pager = rememberPagerState(initialPage = 0) { 5 }

    // The pager takes all height left over by the tab bar through weight(1f), so the tab bar keeps
    // its fixed height at the bottom.
    Column(modifier = Modifier.fillMaxSize().background(Paper)) {
        // beyondViewportPageCount = 1 keeps one extra page on each side composed, so the neighbour
        // page already exists when a swipe or tab animation reaches it.
        HorizontalPager(
            state = pager,
            modifier = Modifier.weight(1f).fillMaxWidth().statusBarsPadding(),
            beyondViewportPageCount = 1,
        ) { page ->
            // 邻页切换：横向错位 + 轻微缩放 + 透明度渐变
            Box(
                Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // gap is how far this page sits from the current scroll position, in pages
                        // and with a sign. Example: with currentPage 1 and offset 0.3, page 1 gets
                        // 0.3 and page 2 gets -0.7.
                        val gap = pager.currentPage - page + pager.currentPageOffsetFraction
                        // g is clamped to 1, so pages farther than one page away get the same
                        // scale and alpha as an adjacent page.
                        val g = abs(gap).coerceIn(0f, 1f)
                        val w = size.width
                        // The shift uses the unclamped gap, so the sign gives the direction. For
                        // page 2 above, translationX = 0.7 × 0.14 × width ≈ +0.098 of the width.
                        translationX = -gap * w * 0.14f
                        // Scale shrinks linearly by up to 6%: g 0.7 gives 0.958.
                        val sc = 1f - 0.06f * g
                        scaleX = sc
                        scaleY = sc
                        // Alpha falls with the square of g, so a page fades slowly near centre and
                        // ends at half opacity one page away: g 0.7 gives 1 − 0.245 = 0.755.
                        alpha = 1f - 0.5f * g * g
                    },
            ) {
                // Index 4 falls to the else branch, so any index outside 0..3 would show the Mine
                // page.
                when (page) {
                0 -> ShelfScreen(books, loading, onOpenBook, onNewBook, onImportFromShelf, aiReady, onOpenAgentManage)
                1 -> WorkbenchScreen(books, allSessions, workspaceNameOf, agents, workGroups, aiBusy, aiReady, workspace, onNotify, onOpenAgentManage)
                2 -> PlazaScreen(
                    lib, books, onAddNote, onOwnLib, onOpenLibEdit, onLibToDoc, onLibToBody, onLibSectionToBody,
                    onDeleteLib, onPickImages, onPickDoc, loadText, onOpenModels, embeddingReady, onNotify,
                )
                // 第四岛 = 工作室首页
                3 -> ReadableFrame(PaperSink) { StudioHomeScreen(agents, agentIndex, agentConnected, onOpenAgentManage, onOpenModels, onOpenAgent, onNewAgent, onNotify) }
                else -> Box(Modifier.fillMaxSize().background(PaperSink), contentAlignment = Alignment.TopCenter) {
                    // Mine is wrapped in a full-size PaperSink box aligned to the top, so the page
                    // keeps its background and sits at the top whatever its own height.
                    MineScreen(
                        books, dailyTarget, currentBook, hasUpdate,
                        versionName, onOpenBook, onOpenSettings, onOpenTrash,
                        onOpenTimeline, accountEmail, accountNo, accountKind, accountTier,
                        onOpenLogin, onOpenMember, onOpenStats, onNotify,
                    )
                    }
                }
            }
        }

        // 底部导航：点选后动画切页
        GlobalTabBar(current = pager.currentPage) { page ->
            scope.launch { pager.animateScrollToPage(page, animationSpec = tween(360, easing = Motion.Standard)) }
        }
    }
}

/** 底部标签栏：图标 + 小标签，当前页高亮 */
@Composable
private fun GlobalTabBar(current: Int, onPick: (Int) -> Unit) {
    // Each Triple holds the label, the icon key passed to LeziIcon, and the pager page index; the
    // index, not the list position, is what gets matched and picked.
    val items = listOf(
        Triple("书架", "book", 0),
        Triple("工作台", "grid", 1),
        Triple("资料库", "folder", 2),
        Triple("工作室", "chat", 3),
        Triple("我的", "user", 4),
    )
    // 玻璃模式用控制面材质，否则实色背景
    val back = if (IsGlass) Modifier.controlSurface(RectangleShape, PaperCard) else Modifier.background(PaperCard)
    // navigationBarsPadding comes after the background, so the bar's surface reaches under the
    // system navigation bar while the tabs stay above it.
    Column(Modifier.fillMaxWidth().then(back).navigationBarsPadding()) {
        // This is a 1dp divider line between the pages and the tabs.
        Box(Modifier.fillMaxWidth().height(1.dp).background(Line))
        Row(Modifier.fillMaxWidth().height(56.dp), verticalAlignment = Alignment.CenterVertically) {
            items.forEach { (label, icon, page) ->
                val selected = page == current
                // Each tab animates its own colour over 120 ms. The label includes the page index
                // so that each animation has a distinct label.
                val tint by animateColorAsState(
                    targetValue = if (selected) Accent else InkFaint,
                    animationSpec = tween(120), label = "tabColor$page",
                )
                // weight(1f) gives the five tabs equal widths, and clickable on the full-height
                // column makes the whole cell the tap target.
                Column(
                    modifier = Modifier.weight(1f).fillMaxHeight().clickable { onPick(page) },
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The two floats give the selected icon a larger value than the others (1.95
                    // against 1.55), alongside its accent tint.
                    LeziIcon(icon, 21.dp, tint, if (selected) 1.95f else 1.55f)
                    Spacer(Modifier.height(3.dp))
                    Text(label, color = tint, fontSize = 10.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1)
                }
            }
        }
    }
}
