/*
 * Renders the detail page for one agent: a header, a status banner, a read-only profile card, a
 * prompt editor and an actions card, followed by a confirm dialog for removal. The screen owns
 * only one piece of state, whether that dialog is open. Every other value arrives as a parameter,
 * and every change leaves through the callbacks (savePrompt, onPick, onRemove, onBack, onNotify).
 * The flags ready and inUse together choose the status text, its colours and which action row
 * appears. The private row composables lay out card rows, and the private lambdas supply the
 * dialog's body and button content.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.data.Agent
import com.daltedex.novel.data.ai.agent.ToolPool
import com.daltedex.novel.ui.theme.Accent
import com.daltedex.novel.ui.theme.AccentSoft
import com.daltedex.novel.ui.theme.Danger
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.InkFaint
import com.daltedex.novel.ui.theme.InkSoft
import com.daltedex.novel.ui.theme.PaperCard
import com.daltedex.novel.ui.theme.PaperSink
import com.daltedex.novel.ui.theme.pageBackground

/**
 * 成员详情：档案 / 提示词 / 操作。
 */
@Composable
fun AgentManageScreen(
    agent: Agent,
    inUse: Boolean,
    ready: Boolean,
    tools: List<String>,
    readPrompt: () -> String,
    savePrompt: (String) -> Unit,
    onPick: () -> Unit,
    onRemove: () -> Unit,
    onBack: () -> Unit,
    onNotify: (String) -> Unit,
) {
    // Only the DangerRow click sets this to true. Dismissing the dialog or pressing either of its
    // buttons sets it back to false.
    var confirmRemove by remember { mutableStateOf(false) }

    // The background is applied before statusBarsPadding, so the page colour also fills the area
    // behind the status bar while the content starts below it.
    Column(
        Modifier.widthIn(max = ReadableWidth).fillMaxHeight()
            .then(pageBackground(PaperSink))
            .statusBarsPadding(),
    ) {
        SettingsTopBar(onBack, agent.name)

        // weight(1f) gives the scrolling column only the height left under the top bar, so long
        // content scrolls instead of overflowing. The bottom padding comes after verticalScroll,
        // so it sits at the end of the scrolled content rather than outside it.
        Column(
            Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())
                .padding(bottom = 32.dp),
        ) {
            // ── 头：大头像 + 名字 + 职责 ──
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MemberAvatar(agent.name, ready, 52.dp)
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Text(agent.name, fontSize = 19.sp, fontWeight = FontWeight.Bold, color = Ink)
                    Spacer(Modifier.height(5.dp))
                    Text(agent.duty, fontSize = 12.sp, color = InkSoft, lineHeight = 17.sp)
                }
            }

            Spacer(Modifier.height(14.dp))

            // ── 状态 ──
            Box(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp)
                    .clip(RoundedCornerShape(11.dp))
                    .background(if (ready) AccentSoft.copy(alpha = 0.6f) else PaperCard)
                    .padding(horizontal = 13.dp, vertical = 11.dp),
            ) {
                // Branches are checked in order, so a missing prompt wins. An agent with inUse =
                // true and ready = false still gets the first text.
                val status = when {
                    !ready -> "这个成员还没有提示词 —— 写一段它才回得了消息。没有「我是谁」的智能体只会附和，那种答复不值得花你的额度。"
                    inUse -> "在岗，而且是工作室现在在用的那个。新会话默认派给它。"
                    else -> "在岗 —— 能回消息。把它设为在用，新会话就默认派给它。"
                }
                // The text colour follows ready only, matching the background choice above, and
                // ignores inUse.
                Text(status, fontSize = 11.5.sp, color = if (ready) Accent else InkSoft, lineHeight = 18.sp)
            }

            // ── 档案 ──
            GroupTitle("档案")
            CardBlock {
                FactRow("名字", agent.name)
                FactRow("职责", agent.duty)
                FactRow("模型", agent.model)
                FactRow("温度", agent.temperature)
                FactRow(
                    "工具",
                    // 只读的和会改数据的分两组列出
                    if (tools.isEmpty()) "没有工具，一轮问答就结束"
                    else buildString {
                        // filterNot and filter use the same predicate, so each tool name lands in
                        // exactly one group. For example, tools [a, b] where only b writes gives
                        // "能读 1 个：<a's summary>\n\n能改 1 个：<b's summary>".
                        val reads = tools.filterNot(ToolPool::writes)
                        val writes = tools.filter(ToolPool::writes)
                        if (reads.isNotEmpty()) {
                            append("能读 ${reads.size} 个：")
                            // When a tool's summary is blank, the raw tool name is shown in its
                            // place.
                            append(reads.joinToString("、") { ToolPool.summaryOf(it).ifBlank { it } })
                        }
                        if (writes.isNotEmpty()) {
                            // The blank-line separator is added only if the read group was
                            // written, so a list with only writing tools does not start with empty
                            // lines.
                            if (isNotEmpty()) append("\n\n")
                            append("能改 ${writes.size} 个：")
                            append(writes.joinToString("、") { ToolPool.summaryOf(it).ifBlank { it } })
                        }
                    },
                    last = true,
                )
            }
            CardNote(
                if (agent.custom) "你招的成员用接入里选的那个模型，工具是新建时勾的。"
                else "内置成员的工具和模型是固定的，只有提示词能改。"
            )

            // ── 提示词 ──
            GroupTitle("提示词")
            CardBlock {
                Column(Modifier.fillMaxWidth().padding(16.dp)) {
                    // readPrompt runs each time this block recomposes. Its result is passed to
                    // PromptEditor together with agent.id and the save and notify callbacks.
                    PromptEditor(agent.id, readPrompt(), savePrompt, onNotify)
                }
            }
            CardNote("改完下一次发消息就生效 —— 正在进行的那场对话不会被打断。")

            // ── 操作 ──
            GroupTitle("操作")
            CardBlock {
                // Only an agent that is ready and not in use gets the clickable pick row. An agent
                // in use shows a plain fact even when it is not ready, and the remaining case (not
                // ready, not in use) shows the hint to write a prompt first.
                when {
                    !inUse && ready -> ActionRow(
                        "设为在用", "新开的会话默认派给它",
                        highlighted = true, onClick = onPick,
                    )
                    inUse -> FactRow("当前状态", "工作室在用", last = true)
                    else -> FactRow("当前状态", "还不能设 —— 先给它写一段提示词", last = true)
                }
                // Only custom agents get the remove row. The divider separates it from the row
                // above, which was drawn with last = true and so has no divider of its own.
                if (agent.custom) {
                    CardDivider()
                    DangerRow(
                        "辞掉这个成员", "它的提示词会一起删掉。已经派给它的会话会变成「还没接通道」",
                        onClick = { confirmRemove = true },
                    )
                }
            }
            if (!agent.custom) {
                CardNote("内置成员不能删 —— 它是 App 自带的能力，删了名字也还是在。")
            }
        }
    }

    // The dialog is composed outside the page Column, so it does not depend on the scroll
    // position. The confirm button clears the flag before calling onRemove.
    if (confirmRemove) {
        AppDialog(
            onDismiss = { confirmRemove = false },
            title = { Text("辞掉", fontWeight = FontWeight.SemiBold) },
            body = agentDeleteWarning,
            confirmButton = {
                TextButton(onClick = { confirmRemove = false; onRemove() }, content = fireAgentLabel)
            },
            dismissButton = {
                TextButton(onClick = { confirmRemove = false }, content = forgetAgentLabel)
            },
        )
    }
}

/**
 * The 64.dp label width lines up the values across rows. Passing last = true leaves out the
 * trailing divider on the final row of a card.
 */
@Composable
private fun FactRow(label: String, value: String, last: Boolean = false) {
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 50.dp).padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, fontSize = 13.5.sp, color = Ink, modifier = Modifier.width(64.dp))
            Spacer(Modifier.width(10.dp))
            Text(value, fontSize = 12.5.sp, color = InkSoft, lineHeight = 18.sp, modifier = Modifier.weight(1f))
        }
        if (!last) {
            CardDivider()
        }
    }
}

/**
 * The whole row is one press target through pressDim. The title has a fixed width of 96.dp,
 * highlighted switches its colour from Ink to Accent, and a chevron closes the row.
 */
@Composable
private fun ActionRow(title: String, sub: String, highlighted: Boolean, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().pressDim(onClick = onClick)) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                title, fontSize = 13.5.sp, fontWeight = FontWeight.Medium,
                color = if (highlighted) Accent else Ink, modifier = Modifier.width(96.dp),
            )
            Spacer(Modifier.width(10.dp))
            Text(sub, fontSize = 11.5.sp, color = InkFaint, modifier = Modifier.weight(1f))
            LeziIcon("chev", 13.dp, tint = InkFaint)
        }
    }
}

/**
 * Lays out like ActionRow, but the title has no fixed width and no chevron follows. The title is
 * always drawn in the Danger colour.
 */
@Composable
private fun DangerRow(title: String, sub: String, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().pressDim(onClick = onClick)) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                title, fontSize = 13.5.sp, fontWeight = FontWeight.Medium,
                color = com.daltedex.novel.ui.theme.Danger,
            )
            Spacer(Modifier.width(10.dp))
            Text(sub, fontSize = 11.sp, color = InkFaint, lineHeight = 16.sp, modifier = Modifier.weight(1f))
        }
    }
}

/** 删 ta 的警告 — 这一步不能撤销，还会把提示词一起删掉。 */
private val agentDeleteWarning: (@Composable () -> Unit) = {
    Text(
        "它会从工作室名册里消失，它的提示词也会删掉 —— 这一步不能撤销。\n\n" +
        "已经派给它的会话不会消失，但下次发消息会提示「还没接通道」。",
        fontSize = 13.sp,
    )
}

/**
 * The button labels are typed as RowScope lambdas to match the content parameter of TextButton.
 * The confirm label uses the Danger colour.
 */
private val fireAgentLabel: (@Composable RowScope.() -> Unit) = {
    Text("辞掉", color = Danger)
}

/**
 * The dismiss label keeps the default text colour, so only the confirm button stands out.
 */
private val forgetAgentLabel: (@Composable RowScope.() -> Unit) = {
    Text("算了")
}
