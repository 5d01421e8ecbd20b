/*
 * Out of the build: the members of StudioManageScreen's pieces that have a fuller version in the
 * build or belong to another version (see README).
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.data.Agent
import com.daltedex.novel.ui.theme.Accent
import com.daltedex.novel.ui.theme.controlSurface
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.InkFaint
import com.daltedex.novel.ui.theme.InkSoft
import com.daltedex.novel.ui.theme.Line
import com.daltedex.novel.ui.theme.Paper
import com.daltedex.novel.ui.theme.PaperCard

/**
 * The branch is chosen only from agentIndex and the connected check, not from the fallback id the
 * screen computed. The state parameter is the screen's editing value: the empty branch writes a
 * new-member marker into it, and the filled branch toggles it between the active id and null.
 */
@Composable
private fun ColumnScope.agentEditor(
    agents: List<Agent>,
    agentIndex: Int,
    connected: (String) -> Boolean,
    toolsOf: (String) -> List<String>,
    readPrompt: (String) -> String,
    savePrompt: (String, String) -> Unit,
    state: MutableState<String?>,
    onPickAgent: (Int) -> Unit,
    onNotify: (String) -> Unit,
) {
    Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The range check runs first, so agents[agentIndex] is read only with a valid index; an
        // empty list or an index of -1 both lead to the empty branch.
        val valid = agentIndex in agents.indices && connected(agents[agentIndex].id)
        if (!valid) {
            // 空: 名册无 live agent. 以居中卡片 + "新建成员" CTA 收尾.
            Text(
                text = "还没有智能体。",
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 22.dp),
                color = InkFaint,
                fontSize = 11.sp,
                lineHeight = 19.sp,
            )
            // Tapping stores the "__new__" marker in the shared state and posts a notice through
            // onNotify; nothing in this function reads that marker back.
            Row(
                modifier = Modifier
                    .padding(horizontal = 12.dp, vertical = 8.dp)
                    .clip(RoundedCornerShape(9.dp))
                    .background(Accent)
                    .clickable { state.value = "__new__"; onNotify("填好下面的新建成员就生效") }
                    .padding(horizontal = 14.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                androidx.compose.material3.Icon(
                    imageVector = Icons.Filled.Add,
                    contentDescription = null,
                    tint = PaperCard,
                    modifier = Modifier.size(13.dp),
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text(text = "新建成员", color = PaperCard, fontSize = 11.sp, fontWeight = FontWeight.Medium)
            }
            Spacer(modifier = Modifier.height(14.dp))
        } else {
            // Indexing cannot throw here, because valid already checked the range.
            val activeId = agents[agentIndex].id
            // The labelled run only groups the identity row with its popup, and no return in the
            // block targets the label. Tapping the row flips state between activeId and null: null
            // becomes activeId and opens the popup, and a second tap closes it. If state holds any
            // other value, such as the new-member marker, the first tap sets it to activeId.
            ms_character_popup@ run {
                // 点成员身份切换人物卡的显示
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { state.value = if (state.value == activeId) null else activeId },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Text(text = "成员身份", color = InkFaint, fontSize = 10.sp)
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = "档案 ›",
                        color = InkSoft,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
                // The popup shows only while state equals the active id, and onDismiss clears it
                // to null, just like a second tap on the row. Its characters always come from
                // MsLibSeed, whichever agent is active.
                if (state.value == activeId) {
                    CharacterPopup(
                        characters = MsLibSeed.agentPersonaCharacters,
                        bindSlot = "research",
                        title = "成员人物卡",
                        hint = "「自调整机制」上浮: 点成员身份旁小三角浮起此轻档 (就地可用, 想编辑再深链成员编辑). "
                            + "信封即真料, 非硬 seed (骨架已站住).",
                        onOpenDeep = { onNotify("人物面板在陈述区打开, 这里只做轻档 Peek") },
                        onDismiss = { state.value = null },
                    )
                }
            }
            Text(text = "属性", color = InkFaint, fontSize = 10.sp)
            Spacer(modifier = Modifier.height(5.dp))
            // pulse and heat are fixed at 0.6 and 0.4, so this view looks the same for every
            // agent; only the labels are supplied, from MsLibSeed.agentAttrs.
            PerceptionSymphony(
                pulse = 0.6f,
                heat = 0.4f,
                labels = MsLibSeed.agentAttrs,
                compact = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(PaperCard),
            )
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = "改完保存 —— 下一次发消息就按新提示词来。",
                color = InkFaint,
                fontSize = 10.sp,
            )
            Spacer(modifier = Modifier.height(8.dp))
        }
    }
}

/**
 * The value is drawn over a small faint label. With warn set, the value uses InkSoft instead of
 * Ink, while the label always uses InkFaint.
 */
@Composable
private fun StudioStat(
    value: String,
    label: String,
    modifier: Modifier,
    warn: Boolean = false
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = value,
            color = if (warn) InkSoft else Ink,
            fontSize = 21.sp,
            fontWeight = FontWeight.Medium
        )
        Spacer(Modifier.height(5.dp))
        Text(
            text = label,
            color = InkFaint,
            fontSize = 10.5.sp,
            letterSpacing = 0.6.sp
        )
    }
}
