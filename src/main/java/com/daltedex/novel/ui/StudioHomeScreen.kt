/*
 * Renders the studio home screen as one vertically scrolling column capped at ReadableWidth. The
 * column holds a header with member counts and three action buttons, a hint strip, a card listing
 * every agent, and a footer note. StudioHomeScreen counts the agents for which `connected` returns
 * true and passes per-row flags (selected index, connected, last) down to StudioMemberRow.
 * StudioMemberRow draws each agent with MemberAvatar and Tag. A one-shot `entered` flag, flipped
 * after the first composition, drives a staggered rise of the rows, and every click is forwarded
 * to the caller's callbacks.
 */
package com.daltedex.novel.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import com.daltedex.novel.data.Agent
import com.daltedex.novel.ui.theme.Accent
import com.daltedex.novel.ui.theme.AccentSoft
import com.daltedex.novel.ui.theme.controlSurface
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.InkFaint
import com.daltedex.novel.ui.theme.InkSoft
import com.daltedex.novel.ui.theme.Line
import com.daltedex.novel.ui.theme.OnAccent
import com.daltedex.novel.ui.theme.PaperCard
import com.daltedex.novel.ui.theme.PaperSink
import com.daltedex.novel.ui.theme.pageBackground

/**
 * 工作室主界面：头部统计与入口、派活提示、成员名单。
 */
@Composable
fun StudioHomeScreen(
    agents: List<Agent>,
    currentIndex: Int,
    connected: (String) -> Boolean,
    onOpenManage: () -> Unit,
    onOpenModels: () -> Unit = {},
    onOpenAgent: (String) -> Unit,
    onNewAgent: () -> Unit,
    onNotify: (String) -> Unit
) {
    // 成员行入场：首次组合后置 true，各行依次上浮。
    var entered by remember { mutableStateOf(false) }
    // Keyed on Unit, this effect runs once each time the screen enters composition. The rows are
    // first composed at the 10.dp target and then animate to 0. Starting the remembered value at
    // true would skip the animation entirely.
    LaunchedEffect(Unit) { entered = true }

    // `connected` is called once per agent here and again for every row below, so both calls
    // should agree. For example, 5 agents with 2 connected gives inUse = 2.
    val inUse = agents.count { connected(it.id) }

    Column(
        modifier = Modifier
            .widthIn(max = ReadableWidth)
            .fillMaxHeight()
            .then(pageBackground(PaperSink))
            .verticalScroll(rememberScrollState())
    ) {
        // 头部：标题 + 统计 + 新建 / 模型 / 定义
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 22.dp, end = 14.dp, top = 4.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the title block all the width left after the three fixed-size
            // buttons, which pushes the buttons to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text("工作室", color = Ink, fontSize = 25.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(5.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The accent dot appears only when at least one agent is connected; with zero,
                    // the stats text starts flush left.
                    if (inUse > 0) {
                        Box(
                            modifier = Modifier
                                .size(5.dp)
                                .clip(RoundedCornerShape(50))
                                .background(Accent)
                        )
                        Spacer(Modifier.width(6.dp))
                    }
                    // For example, 5 agents with 2 connected renders "5 个成员 · 2 个在岗".
                    Text(
                        "${agents.size} 个成员 · $inUse 个在岗",
                        color = InkFaint,
                        fontSize = 11.sp
                    )
                }
            }
            // clip runs before background and pressable so the fill and the press feedback stay
            // inside the rounded corners. padding comes last, so the whole padded area responds to
            // taps.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(Accent)
                    .pressable(onClick = onNewAgent)
                    .padding(horizontal = 11.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                LeziIcon("plus", 14.dp, tint = OnAccent, stroke = 2f)
                Spacer(Modifier.width(5.dp))
                Text("新建", color = OnAccent, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            }
            Spacer(Modifier.width(8.dp))
            // This outlined button and the next one share the same chain: clip, then border drawn
            // on the same 10.dp shape, then pressable, then padding. Only the icon, label and
            // callback differ.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .border(1.dp, Line, RoundedCornerShape(10.dp))
                    .pressable(onClick = onOpenModels)
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                LeziIcon("spark", 13.dp, tint = InkSoft)
                Spacer(Modifier.width(5.dp))
                Text("模型", color = InkSoft, fontSize = 12.sp)
            }
            Spacer(Modifier.width(8.dp))
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .border(1.dp, Line, RoundedCornerShape(10.dp))
                    .pressable(onClick = onOpenManage)
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                LeziIcon("user", 13.dp, tint = InkSoft)
                Spacer(Modifier.width(5.dp))
                Text("定义", color = InkSoft, fontSize = 12.sp)
            }
        }

        // 顶部提示：活怎么派
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 22.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(AccentSoft.copy(alpha = 0.62f))
                .padding(horizontal = 13.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            LeziIcon("chat", 16.dp, tint = Accent)
            Spacer(Modifier.width(9.dp))
            Text(
                "活怎么派：在编辑器里右滑打开「会话」，挑一个在岗的成员 —— 它会带着当前章节一起进去。",
                color = Accent,
                fontSize = 11.5.sp,
                lineHeight = 18.sp
            )
        }

        Spacer(Modifier.height(20.dp))

        // 成员组：统一的 surface 容器（control-surface），成员行分隔线缩进 66dp（avatar 40 + gap 12 + px 14）
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 22.dp)
                .controlSurface(shape = RoundedCornerShape(14.dp), color = PaperCard)
        ) {
            // animateDpAsState is called inside the loop, so each animation state is tied to its
            // call position, that is the index, rather than to the agent id. Each delay is index *
            // 40 ms; for example, the fourth row (index 3) waits 120 ms and settles at 400 ms.
            agents.forEachIndexed { index, agent ->
                // 入场：translationY 10→0，按序号错开 40ms；graphicsLayer 只改绘制，不触发重测。
                val rise by animateDpAsState(
                    targetValue = if (entered) 0.dp else 10.dp,
                    animationSpec = tween(durationMillis = 280, delayMillis = index * 40),
                    label = "memberRise$index"
                )
                // `rise` is read inside the graphicsLayer block, so each animation frame only
                // updates the layer instead of recomposing the row. The row's laid-out size never
                // changes, so the card keeps its height while rows slide.
                Box(Modifier.graphicsLayer { translationY = rise.toPx() }) {
                    // Only the row whose index equals currentIndex gets inUse; a currentIndex
                    // outside 0..lastIndex, such as -1, marks no row. `last` is true only for the
                    // final agent, which drops that row's divider above the "new agent" row.
                    StudioMemberRow(
                        agent = agent,
                        inUse = index == currentIndex,
                        hired = connected(agent.id),
                        last = index == agents.lastIndex,
                        onClick = { onOpenAgent(agent.id) }
                    )
                }
            }
            // 「+ 新建智能体」常驻成员组末尾，与头部「新建」同一动作（onNewAgent）。
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .pressDim(onClick = onNewAgent)
                    .heightIn(min = 54.dp),
                contentAlignment = Alignment.Center
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    LeziIcon("plus", 15.dp, tint = Accent, stroke = 2f)
                    Spacer(Modifier.width(7.dp))
                    Text(
                        "新建智能体",
                        color = Accent,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }

        // The footer note sits outside the card with the same 22.dp side inset, so it lines up
        // with the card edges.
        Spacer(Modifier.height(16.dp))
        Text(
            "内置成员各守一件事：伍乐乐是全能助理，能直接写章、移章、动大纲；锐评小助理会翻原文挑刺；续写员动笔；乐喵不叫不出声。你自己招的走通用通道 —— 提示词和工具由你在它档案里定，勾了工具的会真的去读章节。",
            modifier = Modifier.padding(horizontal = 22.dp),
            color = InkFaint,
            fontSize = 11.sp,
            lineHeight = 18.sp
        )
        // 底部留白
        Spacer(Modifier.height(96.dp))
    }
}

/**
 * 成员行：头像 + 名字（在岗且在用时加「在用」标签）+ 一行职责；
 * 右侧「在岗」/「待招」标签与箭头。整行可点，非末行底部带缩进分隔线。
 */
@Composable
private fun StudioMemberRow(
    agent: Agent,
    inUse: Boolean,
    hired: Boolean,
    last: Boolean,
    onClick: () -> Unit
) {
    // The outer Column stacks the clickable row and its divider, so the divider lies below the tap
    // area and is not clickable itself.
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 14.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 14.dp start padding, 40.dp avatar and 12.dp gap add up to 66.dp, which is the
            // divider's start inset below. This lines the divider up with the name column.
            MemberAvatar(agent.name, hired, 40.dp)
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        agent.name,
                        color = if (hired) Ink else InkSoft,
                        fontSize = 14.5.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The "在用" tag needs both flags, so a selected agent that is not connected
                    // shows no tag.
                    if (inUse && hired) {
                        Spacer(Modifier.width(7.dp))
                        Tag("在用", OnAccent, Accent, null)
                    }
                }
                Spacer(Modifier.height(4.dp))
                Text(
                    agent.duty,
                    color = InkFaint,
                    fontSize = 11.5.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Spacer(Modifier.width(8.dp))
            // Connected agents get a filled soft-accent tag; the others get an outlined tag with
            // no fill.
            if (hired) {
                Tag("在岗", Accent, AccentSoft, null)
            } else {
                Tag("待招", InkFaint, null, Line)
            }
            Spacer(Modifier.width(6.dp))
            LeziIcon("chev", 13.dp, tint = InkFaint)
        }
        // Every row except the last draws a 1.dp line-colored divider from 66.dp to the right
        // edge.
        if (!last) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 66.dp)
                    .height(1.dp)
                    .background(Line)
            )
        }
    }
}

/** 小标签：色字 + 可选实底/描边，圆角 5、内边距 6×2、9.5sp。 */
@Composable
fun Tag(
    text: String,
    color: Color,
    bg: Color?,
    border: Color?
) {
    // A single shape is shared by clip and border, so the outline follows exactly the same corners
    // as the fill.
    val shape = RoundedCornerShape(5.dp)
    // Each null colour skips its modifier: bg only gives a filled tag, border only an outlined
    // one, and both gives an outlined fill. padding comes after background, so the fill covers the
    // padding too.
    Text(
        text = text,
        modifier = Modifier
            .clip(shape)
            .then(if (bg != null) Modifier.background(bg) else Modifier)
            .then(if (border != null) Modifier.border(1.dp, border, shape) else Modifier)
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = color,
        fontSize = 9.5.sp,
        fontWeight = FontWeight.Medium
    )
}

/**
 * 圆角 monogram 头像（size 默认 40、圆角 0.3*size）。
 * - 已招：accent 实底 + onAccent 首字。
 * - 待招：1px 虚线圆角框 + 柔 inkFaint「＋」占位。
 */
@Composable
fun MemberAvatar(name: String, hired: Boolean, size: Dp = 40.dp) {
    // The radius scales with the avatar: 40.dp gives 12.dp corners, 24.dp gives 7.2.dp.
    val radius = 0.3f * size
    val shape = RoundedCornerShape(radius)
    // The monogram is computed only for hired agents; unhired ones always show the full-width plus
    // placeholder.
    val label = if (hired) monogramOf(name) else "＋"
    if (hired) {
        Box(
            modifier = Modifier
                .size(size)
                .clip(shape)
                .background(Accent),
            contentAlignment = Alignment.Center
        ) {
            // The font size reuses the dp number as sp, so 40.dp gives 16.sp.
            Text(
                text = label,
                color = OnAccent,
                fontSize = (0.4f * size.value).sp,
                fontWeight = FontWeight.Medium
            )
        }
    } else {
        val lineColor = Line
        Box(
            modifier = Modifier
                .size(size)
                .drawBehind {
                    // The stroke uses width for both sides and 0.3 * width for the radius,
                    // matching the hired shape. For example, a 40 px box gets a 12 px radius, 6.4
                    // px dashes and 5.2 px gaps. The stroke is centred on the bounds, so half of
                    // it lies outside the box.
                    drawRoundRect(
                        color = lineColor,
                        size = Size(this.size.width, this.size.width),
                        cornerRadius = CornerRadius(0.3f * this.size.width, 0.3f * this.size.width),
                        style = Stroke(
                            width = 1.dp.toPx(),
                            pathEffect = PathEffect.dashPathEffect(
                                floatArrayOf(
                                    0.16f * this.size.width,
                                    0.13f * this.size.width
                                )
                            )
                        )
                    )
                },
            contentAlignment = Alignment.Center
        ) {
            // 0.42 of the size makes the placeholder slightly larger than a monogram, for example
            // 16.8.sp at 40.dp. Its light weight and 0.66 alpha keep it faint.
            Text(
                text = label,
                color = InkFaint.copy(alpha = 0.66f),
                fontSize = (0.42f * size.value).sp,
                fontWeight = FontWeight.Light
            )
        }
    }
}

/** monogram 首字（去空白后取第一个字符；为空回退「?」）。 */
private fun monogramOf(name: String): String {
    // Trimming means surrounding spaces never become the monogram; a name that is only whitespace
    // falls back to "?".
    val m = name.trim()
    if (m.isEmpty()) return "?"
    // take(1) returns the first Char of the trimmed name, for example "  伍乐乐 " gives "伍".
    // joinToString turns that single-element list back into a String.
    val chars = m.toList()
    return chars.take(1).joinToString("")
}
