/*
 * Renders the expandable detail panel for one agent in the studio member list, plus a small
 * label-and-value row helper. The caller owns all the state: whether the panel is expanded,
 * whether this agent is the one in use, and the per-agent prompt drafts. Drafts are read through
 * draftOf and written back through onDraftChange, both keyed by agent id. A disabled agent shows
 * only a notice. Otherwise the panel shows an in-use button when the agent is not already in use,
 * then the prompt editor, whose save goes to onSave.
 */
package com.daltedex.novel.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.data.Agent
import com.daltedex.novel.ui.theme.accent
import com.daltedex.novel.ui.theme.accentEdge
import com.daltedex.novel.ui.theme.controlSurface
import com.daltedex.novel.ui.theme.inkFaint
import com.daltedex.novel.ui.theme.inkSoft
import com.daltedex.novel.ui.theme.paperSink

/** 成员模块：展开后列出模型、温度和工具，并提供提示词编辑。 */
@Composable
private fun MemberBlock(
    agent: Agent,
    tools: List<String>,
    enabled: Boolean,
    isOpen: Boolean,
    expanded: Boolean,
    onOpen: () -> Unit,
    draftOf: (String) -> String,
    onDraftChange: (String, String) -> Unit,
    onSave: (String) -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        // When expanded becomes false, the panel animates out instead of vanishing at once, and
        // nothing inside it is shown.
        AnimatedVisibility(visible = expanded) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 62.dp, end = 16.dp, bottom = 14.dp),
            ) {
                FactRow("模型", agent.model)
                FactRow("温度", agent.temperature)
                // An empty tool list shows a fixed note in place of a blank value; for example, a
                // list of "search" and "read" renders as "search · read".
                FactRow("工具", if (tools.isEmpty()) "没有工具，一轮问答就结束" else tools.joinToString(" · "))
                Spacer(Modifier.height(10.dp))
                // A disabled agent gets only the notice, so neither the in-use button nor the
                // prompt editor can be reached for it.
                if (!enabled) {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .controlSurface(RoundedCornerShape(10.dp), paperSink, clip = true)
                            .padding(12.dp),
                    ) {
                        Text(
                            "「${agent.name}」还没写好提示词，现在只是名册上的一个名字。补上提示词，它才会开始干活。",
                            color = inkFaint,
                            fontSize = 11.sp,
                            lineHeight = 18.sp,
                        )
                    }
                } else {
                    // 尚未在用时才显示切换按钮
                    if (!isOpen) {
                        // Tapping only calls onOpen; the button hides once the caller passes
                        // isOpen as true.
                        Text(
                            "设为在用",
                            color = accent,
                            fontSize = 12.5.sp,
                            fontWeight = FontWeight.Medium,
                            modifier = Modifier
                                .clip(RoundedCornerShape(9.dp))
                                .border(1.dp, accentEdge, RoundedCornerShape(9.dp))
                                .clickable(onClick = onOpen)
                                .padding(horizontal = 13.dp, vertical = 8.dp),
                        )
                        // The gap sits inside the button branch, so the editor gets no extra space
                        // above it when the button is hidden.
                        Spacer(Modifier.height(12.dp))
                    }

                    // The draft is looked up by agent.id, and edits are tagged with that same id,
                    // so drafts for different agents stay separate in the caller's state.
                    PromptEditor(
                        agent.id,
                        draftOf(agent.id),
                        { text -> onDraftChange(agent.id, text) },
                        onSave,
                    )
                }
            }
        }
    }
}

/** 一行标签加数值。 */
@Composable
private fun FactRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        // The fixed 42.dp label width lines the values up in one column across rows.
        Text(label, color = inkFaint, fontSize = 11.sp, modifier = Modifier.width(42.dp))
        // weight(1f) gives the value the remaining width, so long text wraps inside the row.
        Text(value, color = inkSoft, fontSize = 11.5.sp, modifier = Modifier.weight(1f))
    }
}
