/*
 * Shows a first-run guide as a swipeable pager of pages built from the STEPS list, with a top bar
 * and a bottom bar of page dots and a primary button. OnboardingScreen owns the pager state, and
 * StepPage draws one Step. Page count, dots and the last-page check all read STEPS, so the list
 * alone decides how many pages there are. The screen leaves the guide only by calling onFinish,
 * either from the skip link or from the button on the last page.
 */
package com.daltedex.novel.ui

import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.ui.theme.Accent
import com.daltedex.novel.ui.theme.controlSurface
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.InkFaint
import com.daltedex.novel.ui.theme.InkSoft
import com.daltedex.novel.ui.theme.Line
import com.daltedex.novel.ui.theme.Paper
import com.daltedex.novel.ui.theme.PaperSink
import kotlinx.coroutines.launch

/**
 * 四页首启引导："一本书是一棵树 / 稿子只在本机 / AI 是同事 / 三步开始"。
 * 末页有"开始写"按钮；其余页顶部有"跳过"。颜色跟主界面一张纸，切主题也跟着变。
 */
@Composable
fun OnboardingScreen(onFinish: () -> Unit) {
    // The pageCount lambda reads STEPS.size, so adding or removing a Step changes the pager with
    // no other edit, and the remembered state keeps the current page across recompositions.
    val pagerState = rememberPagerState(pageCount = { STEPS.size })
    // animateScrollToPage is a suspend function and a click callback is not, so the button
    // launches it in this composition-scoped coroutine scope.
    val scope = rememberCoroutineScope()
    // Recomputed on every recomposition as currentPage changes; it drives the skip link's
    // visibility, the button label and what a button tap does.
    val isLast = pagerState.currentPage == STEPS.lastIndex
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Paper)
            .statusBarsPadding()
            .navigationBarsPadding(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        // 顶栏：品牌字 + 跳过
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 24.dp, end = 20.dp, top = 6.dp, bottom = 2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "乐子小说",
                color = InkFaint,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 0.4.sp
            )
            // Takes all free width, pushing the skip link to the right edge of the top bar.
            Spacer(Modifier.weight(1f))
            // On the last page the primary button already calls onFinish, so the skip link is left
            // out there.
            if (!isLast) {
                Text(
                    "跳过",
                    color = InkSoft,
                    fontSize = 12.5.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { onFinish() }
                        .padding(horizontal = 10.dp, vertical = 6.dp)
                )
            }
        }

        // weight(1f) gives the pager all height left between the top and bottom bars, so the bars
        // keep their size while page content centres in the middle.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.weight(1f).fillMaxWidth()
        ) { page ->
            StepPage(STEPS[page])
        }

        // 底栏：页点 + 主按钮
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 24.dp, end = 20.dp, top = 8.dp, bottom = 20.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // One indicator per page; Arrangement.spacedBy puts 6dp between them.
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (i in STEPS.indices) {
                    val active = i == pagerState.currentPage
                    // The active dot is 16dp wide and the others 6dp, all 6dp tall; clipping to
                    // CircleShape turns the wide one into a pill and the narrow ones into circles.
                    Box(
                        modifier = Modifier
                            .size(width = if (active) 16.dp else 6.dp, height = 6.dp)
                            .clip(CircleShape)
                            .background(if (active) Accent else Line)
                    )
                }
            }
            Spacer(Modifier.weight(1f))
            Text(
                if (isLast) "开始写" else "下一步",
                color = Color.White,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(Accent)
                    .clickable {
                        // The else branch only runs when the pager is not on the last page, so
                        // currentPage + 1 stays at or below lastIndex. For example, from index 2
                        // it targets index 3, the last of four pages.
                        if (isLast) onFinish()
                        else scope.launch {
                            // A 360 ms tween animates the scroll to the next page; a swipe moves
                            // the pager by itself and does not pass through this path.
                            pagerState.animateScrollToPage(pagerState.currentPage + 1, animationSpec = tween(360, easing = Motion.Standard))
                        }
                    }
                    .padding(horizontal = 20.dp, vertical = 11.dp)
            )
        }
    }
}

/**
 * Lays out one Step as a vertically centred column: the step label, then the title, then an
 * optional body, an optional points card and an optional footnote. Each optional part brings its
 * own spacer, so an empty part leaves no gap.
 */
@Composable
internal fun StepPage(step: Step) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            step.no,
            color = Accent,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.2.sp
        )
        Spacer(Modifier.height(14.dp))
        Text(
            step.title,
            color = Ink,
            fontSize = 27.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = (-0.4).sp,
            lineHeight = 36.sp
        )
        // A blank body skips both the text and its 12dp spacer. The fourth step has an empty body,
        // so its points card follows the title directly after the 24dp spacer.
        if (step.body.isNotBlank()) {
            Spacer(Modifier.height(12.dp))
            Text(
                step.body,
                color = InkSoft,
                fontSize = 13.sp,
                lineHeight = 21.sp
            )
        }
        // The card and its 24dp lead-in spacer appear only when there is at least one point.
        if (step.points.isNotEmpty()) {
            Spacer(Modifier.height(24.dp))
            // 要点盒：分隔线 + label/desc 两列，安静一张卡片
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .controlSurface(shape = RoundedCornerShape(14.dp), color = PaperSink)
                    .padding(vertical = 4.dp)
            ) {
                // Each point is a label to description pair destructured here. The label column is
                // fixed at 84dp, so descriptions line up in one column even when labels differ in
                // length.
                step.points.forEachIndexed { idx, (label, desc) ->
                    Row(
                        verticalAlignment = Alignment.Top,
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 12.dp)
                    ) {
                        Text(
                            label,
                            color = Ink,
                            fontSize = 12.5.sp,
                            fontWeight = FontWeight.Medium,
                            lineHeight = 18.sp,
                            modifier = Modifier.width(84.dp)
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            desc,
                            color = InkSoft,
                            fontSize = 11.5.sp,
                            lineHeight = 18.sp,
                            modifier = Modifier.weight(1f)
                        )
                    }
                    // Dividers go only between rows, never after the last one, so three points
                    // give two dividers.
                    if (idx != step.points.lastIndex) {
                        Box(
                            modifier = Modifier
                                .padding(start = 15.dp, end = 15.dp)
                                .fillMaxWidth()
                                .height(1.dp)
                                .background(Line.copy(alpha = 0.7f))
                        )
                    }
                }
            }
        }
        if (step.foot.isNotBlank()) {
            Spacer(Modifier.height(20.dp))
            Row(verticalAlignment = Alignment.Top) {
                // The 5dp accent dot is pushed down 6dp so it sits beside the first line of the
                // footnote, not against the top edge of a row that may wrap.
                Box(
                    modifier = Modifier
                        .padding(top = 6.dp)
                        .size(5.dp)
                        .background(Accent, CircleShape)
                )
                Spacer(Modifier.width(9.dp))
                Text(
                    step.foot,
                    color = InkFaint,
                    fontSize = 12.sp,
                    lineHeight = 19.sp
                )
            }
        }
    }
}

/**
 * The list order is the page order, and the pager count and the dots are both derived from it.
 * Every entry shown here has three points and a non-blank footnote.
 */
internal val STEPS = listOf(
    Step(
        no = "01",
        title = "一本书是一棵树",
        body = "正文按卷往下分章；大纲、设定、人物卡长在另一棵树上。\n两边都能写，互不打扰。",
        points = listOf(
            "卷 / 章" to "正文按顺序排，章号自己跟上，不用手打",
            "大纲设定" to "想分几层就分几层，每一层都能写字",
            "资料" to "随手记的东西先放着，想清楚了再归给某一本"
        ),
        foot = "写正文的时候，大纲永远在伸手能碰到的地方。"
    ),
    Step(
        no = "02",
        title = "稿子只在这台手机上",
        body = "不联网也能写，断网不丢字。删掉的东西进回收站，\n随时捡得回来。",
        points = listOf(
            "离线写作" to "写作全程不需要网络，草稿当场落盘",
            "回收站" to "删错了能还原；回收站里清掉才算真的没了",
            "备份" to "导出成一个文件，换手机时导入它就行"
        ),
        foot = "这一条比任何功能都重要：你的字首先是你的。"
    ),
    Step(
        no = "03",
        title = "AI 是同事，不是聊天框",
        body = "工作室里每个成员都有自己的职责和工具。\n让它改稿时，它会先去读你那几章，再开口。",
        points = listOf(
            "成员" to "内置的两位可以直接用，也可以自己招一个",
            "工具" to "勾了「读章节」它才真会翻你的稿子",
            "过程" to "它读了哪一段、改了什么，都摆在回答里给你看"
        ),
        foot = "要它真能干活，得先给它一个能说话的通道。"
    ),
    Step(
        no = "04",
        title = "三步就能开始",
        body = "",
        points = listOf(
            "① 建一部作品" to "书架上点「新建」，先起个名字就行",
            "② 写第一章" to "进作品，点第一章，直接开始打字",
            "③ 去工作室接 AI" to "填入中转站地址和 Key，AI 就能读你的稿子了"
        ),
        foot = "前两步不用联网、不用注册。第三步随时都可以。"
    )
)
