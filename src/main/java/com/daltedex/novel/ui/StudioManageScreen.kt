/*
 * Renders the agent-definition screen: a top bar with back navigation, an intro note, a summary
 * strip counting connected agents and agents with tools plus a tap target for model setup, and a
 * card holding the member editor. The screen owns one piece of saveable state, the `editing` id,
 * seeded from a connected agent and handed to agentEditor, which reads and writes it to toggle the
 * persona popup or to record a new-member request. All agent data reaches the code through
 * caller-supplied lambdas, so counts and validity are recomputed on every recomposition rather
 * than cached.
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
import com.daltedex.novel.ui.theme.accent
import com.daltedex.novel.ui.theme.controlSurface
import com.daltedex.novel.ui.theme.ink
import com.daltedex.novel.ui.theme.inkFaint
import com.daltedex.novel.ui.theme.inkSoft
import com.daltedex.novel.ui.theme.line
import com.daltedex.novel.ui.theme.paper
import com.daltedex.novel.ui.theme.paperCard

@Composable
fun StudioManageScreen(
    agents: List<Agent>,
    agentIndex: Int,
    connected: (String) -> Boolean,
    readPrompt: (String) -> String,
    savePrompt: (String, String) -> Unit,
    toolsOf: (String) -> List<String>,
    onPickAgent: (Int) -> Unit,
    onBack: () -> Unit,
    onOpenModels: () -> Unit = { },
    onNotify: (String) -> Unit,
) {
    // The selected agent is kept only when its id is reported connected; an out-of-range index
    // yields null through getOrNull instead of throwing.
    val focus = agents.getOrNull(agentIndex)?.takeIf { connected(it.id) }
    // When the selected agent is missing or not connected, this falls back to the first connected
    // agent in list order, and is null when none is connected. For example, with agents [a, b, c],
    // agentIndex 0 and only b connected, focusId becomes b's id.
    val focusId = focus?.id ?: agents.firstOrNull { connected(it.id) }?.id
    // rememberSaveable runs the initializer only on first composition and restores the value after
    // recreation, so later changes to agentIndex or to connection status do not reset it; after
    // that, only agentEditor changes it.
    val editing = rememberSaveable { mutableStateOf(focusId) }

    // Both counts walk the whole list on every recomposition, calling connected and toolsOf once
    // per agent; an empty list shows 0 for both.
    val live = agents.count { connected(it.id) }
    val withTools = agents.count { toolsOf(it.id).isNotEmpty() }

    // statusBarsPadding keeps the header clear of the status bar, and the body column below takes
    // whatever height the fixed 48dp header leaves.
    Column(modifier = Modifier.fillMaxSize().background(paper).statusBarsPadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            IconButton(onClick = onBack) {
                androidx.compose.material3.Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "返回",
                    tint = ink,
                    modifier = Modifier.size(17.dp),
                )
            }
            Text(text = "智能体定义", color = ink, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }
        // weight(1f) makes this column fill the height under the header, so only the content below
        // scrolls while the back row stays fixed.
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 0.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "成员各管一件事：给它名字、写清它负责什么、勾它能读什么。改完下一次发消息就生效 —— 正在进行的对话不会被打断。",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                color = inkFaint,
                fontSize = 11.5.sp,
                lineHeight = 20.sp,
            )
            // 顶端小条: 在岗/带工具的计数 + 模型接入入口
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp)
                    .controlSurface(shape = RoundedCornerShape(13.dp), color = paperCard)
                    .padding(vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Each stat cell takes an equal weight and the 1dp dividers have a fixed width, so
                // the three cells split the remaining width evenly.
                StudioStat(value = "$live", label = "在岗", modifier = Modifier.weight(1f), emphasized = false)
                Box(modifier = Modifier.width(1.dp).height(26.dp).background(line))
                StudioStat(value = "$withTools", label = "带工具", modifier = Modifier.weight(1f), emphasized = false)
                Box(modifier = Modifier.width(1.dp).height(26.dp).background(line))
                // This cell is a plain clickable column, and onOpenModels defaults to an empty
                // lambda, so the tap does nothing unless the caller passes a handler.
                Column(
                    modifier = Modifier.weight(1f).clickable(onClick = onOpenModels),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    LeziIcon("spark", 19.dp, tint = inkSoft, strokeWidth = 1.6f)
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(text = "模型接入", color = inkSoft, fontSize = 10.sp)
                }
            }
            GroupTitle(text = "成员")
            // The editing state is passed as the MutableState itself, so taps inside the editor
            // change the value this screen remembers.
            CardBlock {
                agentEditor(
                    agents = agents,
                    agentIndex = agentIndex,
                    connected = connected,
                    toolsOf = toolsOf,
                    readPrompt = readPrompt,
                    savePrompt = savePrompt,
                    state = editing,
                    onPickAgent = onPickAgent,
                    onNotify = onNotify,
                )
            }
            CardNote(text = "名册上只有真的能干活的人 —— 点进去就能改它的提示词。想加一个，用下面的「新建成员」：给名字、写清它负责什么，再勾它能不能读章节。")
            Spacer(modifier = Modifier.height(40.dp))
        }
    }
}

/**
 * Shows a value over a small label; both are single-line and ellipsized so a long value never
 * wraps. Setting emphasized switches the value colour to accent, but every call on this screen
 * passes false.
 */
@Composable
private fun StudioStat(
    value: String,
    label: String,
    modifier: Modifier,
    emphasized: Boolean = false,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = value,
            color = if (emphasized) accent else ink,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(modifier = Modifier.height(3.dp))
        Text(text = label, color = inkFaint, fontSize = 9.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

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
                color = inkFaint,
                fontSize = 11.sp,
                lineHeight = 19.sp,
            )
            // Tapping stores the "__new__" marker in the shared state and posts a notice through
            // onNotify; nothing in this function reads that marker back.
            Row(
                modifier = Modifier
                    .padding(horizontal = 12.dp, vertical = 8.dp)
                    .clip(RoundedCornerShape(9.dp))
                    .background(accent)
                    .clickable { state.value = "__new__"; onNotify("填好下面的新建成员就生效") }
                    .padding(horizontal = 14.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                androidx.compose.material3.Icon(
                    imageVector = Icons.Filled.Add,
                    contentDescription = null,
                    tint = paperCard,
                    modifier = Modifier.size(13.dp),
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text(text = "新建成员", color = paperCard, fontSize = 11.sp, fontWeight = FontWeight.Medium)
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
                    Text(text = "成员身份", color = inkFaint, fontSize = 10.sp)
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = "档案 ›",
                        color = inkSoft,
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
            Text(text = "属性", color = inkFaint, fontSize = 10.sp)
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
                    .background(paperCard),
            )
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = "改完保存 —— 下一次发消息就按新提示词来。",
                color = inkFaint,
                fontSize = 10.sp,
            )
            Spacer(modifier = Modifier.height(8.dp))
        }
    }
}
