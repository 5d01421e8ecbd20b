/*
 * Renders the agent-definition screen: a top bar with back navigation, an intro note, a summary
 * strip counting connected agents and agents with tools plus a tap target for model setup, and a
 * card holding the member editor. The screen owns one piece of saveable state, the `editing` id,
 * seeded from a connected agent and handed to AgentCards, which toggles it to open one member's
 * detail. All agent data reaches the code through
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
import com.daltedex.novel.ui.theme.Accent
import com.daltedex.novel.ui.theme.controlSurface
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.InkFaint
import com.daltedex.novel.ui.theme.InkSoft
import com.daltedex.novel.ui.theme.Line
import com.daltedex.novel.ui.theme.Paper
import com.daltedex.novel.ui.theme.PaperCard
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.heightIn
import com.daltedex.novel.ui.theme.AccentSoft
import com.daltedex.novel.ui.theme.OnAccent
import androidx.compose.foundation.border
import com.daltedex.novel.ui.theme.AccentEdge
import com.daltedex.novel.ui.theme.PaperSink
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.remember
import androidx.compose.ui.text.TextStyle
import com.daltedex.novel.data.DefaultPrompts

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
    // that, only AgentCards changes it.
    val editing = rememberSaveable { mutableStateOf(focusId) }

    // Both counts walk the whole list on every recomposition, calling connected and toolsOf once
    // per agent; an empty list shows 0 for both.
    val live = agents.count { connected(it.id) }
    val withTools = agents.count { toolsOf(it.id).isNotEmpty() }

    // statusBarsPadding keeps the header clear of the status bar, and the body column below takes
    // whatever height the fixed 48dp header leaves.
    Column(modifier = Modifier.fillMaxSize().background(Paper).statusBarsPadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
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
                    tint = Ink,
                    modifier = Modifier.size(17.dp),
                )
            }
            Text(text = "智能体定义", color = Ink, fontSize = 13.sp, fontWeight = FontWeight.Medium)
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
                color = InkFaint,
                fontSize = 11.5.sp,
                lineHeight = 20.sp,
            )
            // 顶端小条: 在岗/带工具的计数 + 模型接入入口
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp)
                    .controlSurface(shape = RoundedCornerShape(13.dp), color = PaperCard)
                    .padding(vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Each stat cell takes an equal weight and the 1dp dividers have a fixed width, so
                // the three cells split the remaining width evenly.
                StudioStat(value = "$live", label = "在岗", modifier = Modifier.weight(1f), emphasized = false)
                Box(modifier = Modifier.width(1.dp).height(26.dp).background(Line))
                StudioStat(value = "$withTools", label = "带工具", modifier = Modifier.weight(1f), emphasized = false)
                Box(modifier = Modifier.width(1.dp).height(26.dp).background(Line))
                // This cell is a plain clickable column, and onOpenModels defaults to an empty
                // lambda, so the tap does nothing unless the caller passes a handler.
                Column(
                    modifier = Modifier.weight(1f).clickable(onClick = onOpenModels),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    LeziIcon("spark", 19.dp, tint = InkSoft, stroke = 1.6f)
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(text = "模型接入", color = InkSoft, fontSize = 10.sp)
                }
            }
            GroupTitle(text = "成员")
            // The editing state is passed as the MutableState itself, so taps inside the editor
            // change the value this screen remembers.
            CardBlock {
                AgentCards(agents, agentIndex, connected, toolsOf, readPrompt, savePrompt, editing, onPickAgent, onNotify)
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
            color = if (emphasized) Accent else Ink,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(modifier = Modifier.height(3.dp))
        Text(text = label, color = InkFaint, fontSize = 9.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/*
 * Renders the studio's agent list and its summary stat cells. AgentCards turns each agent into a
 * MemberBlock and passes in its active, unlocked, selected and last-in-list flags. Selection lives
 * in a MutableState that the caller owns, so it survives recomposition and stays shared with the
 * caller.
 */
/**
 * Each row learns whether it is active by comparing its index with activeAgentIndex. For example,
 * with three agents and activeAgentIndex 1, only the second row is marked active and only the
 * third is marked last. An empty list draws nothing.
 */
@Composable
private fun ColumnScope.AgentCards(
    agents: List<Agent>,
    activeAgentIndex: Int,
    isAgentUnlocked: (String) -> Boolean,
    abilitiesFor: (String) -> List<String>,
    onOpenAbilityShop: (String) -> String,
    onAbilityAction: (String, String) -> Unit,
    selectedAgentState: MutableState<String?>,
    onActivate: (Int) -> Unit,
    toast: (String) -> Unit
) {
    // The delegated var reads from and writes to the caller's state, so any toggle here updates it
    // directly.
    var selectedAgentId by selectedAgentState
    agents.forEachIndexed { index, agent ->
        MemberBlock(
            agent,
            index,
            index == activeAgentIndex,
            isAgentUnlocked(agent.id),
            abilitiesFor(agent.id),
            selectedAgentId == agent.id,
            onOpenAbilityShop,
            onAbilityAction,
            {
                // Tapping the selected agent again clears the selection
                selectedAgentId = if (selectedAgentId == agent.id) null else agent.id
            },
            {
                // The index is reported first, and then a confirmation toast names the agent.
                onActivate(index)
                toast("已把「${agent.name}」设为在用")
            },
            toast,
            index == agents.lastIndex
        )
    }
}

/*
 * Draws one agent row in a management list, with Compose layouts. The ready flag sets the name
 * color and the status tag, and inUse adds a tag only when ready is also true. Tapping calls
 * onToggle, and the caller's open flag then turns the chevron and shows an animated MemberDetail
 * panel that receives the prompt, pick and notify callbacks.
 */
// One agent row: avatar, name, duty and status tags, with a detail panel that
// expands below the row when it is open.
@Composable
private fun MemberBlock(
    agent: Agent, index: Int, inUse: Boolean, ready: Boolean, tools: List<String>,
    open: Boolean, readPrompt: (String) -> String, savePrompt: (String, String) -> Unit,
    onToggle: () -> Unit, onPick: () -> Unit, onNotify: (String) -> Unit,
    last: Boolean,
) {
    Column(modifier = androidx.compose.ui.Modifier.fillMaxWidth()) {
        // The whole row is one click target, and its minimum height of 60 dp keeps the tap area
        // usable when the content is short.
        Row(
            modifier = androidx.compose.ui.Modifier.fillMaxWidth()
                .clickable(onClick = onToggle)
                .heightIn(min = 60.dp)
                .padding(start = 16.dp, end = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MemberAvatar(agent.name, ready, size = 36.dp)
            Spacer(androidx.compose.ui.Modifier.width(12.dp))
            // weight(1f) gives this column all the width left after the avatar and tags, so long
            // text is cut at one line and does not push the tags off the row.
            Column(modifier = androidx.compose.ui.Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        agent.name,
                        color = if (ready) Ink else InkSoft,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                    )
                    // Both flags are needed, so an agent that is in use but not ready shows no
                    // in-use tag.
                    if (inUse && ready) {
                        Spacer(androidx.compose.ui.Modifier.width(7.dp))
                        Tag("在用", OnAccent, Accent, null)
                    }
                }
                Spacer(androidx.compose.ui.Modifier.height(4.dp))
                Text(agent.duty, color = InkFaint, fontSize = 11.5.sp, maxLines = 1)
            }
            Spacer(androidx.compose.ui.Modifier.width(8.dp))
            // One status tag always shows: a filled soft-accent tag when ready, otherwise an
            // outlined tag with no fill.
            if (ready) Tag("在岗", Accent, AccentSoft, null)
            else Tag("待招", InkFaint, null, Line)
            Spacer(androidx.compose.ui.Modifier.width(4.dp))
            // The chevron turns 90 degrees when the row is open.
            LeziIcon(
                "chev", size = 13.dp, tint = InkFaint,
                rotate = if (open) 90f else 0f,
            )
        }
        // The expand and shrink both take 220 ms, but the fade-out takes only 120 ms, so the
        // content disappears before the panel finishes collapsing.
        AnimatedVisibility(
            visible = open,
            enter = expandVertically(tween(220, easing = Motion.Standard)) + fadeIn(tween(220)),
            exit = shrinkVertically(tween(220, easing = Motion.Exit)) + fadeOut(tween(120)),
        ) {
            MemberDetail(agent, tools, ready, inUse, onPick, readPrompt, savePrompt, onNotify)
        }
        // The last row has no divider, so the card does not end with a trailing line.
        if (!last) CardDivider(62.dp)
    }
}

/*
 * Renders the expandable detail panel for one agent in the studio member list, plus a small
 * label-and-value row helper. The caller owns all the state: whether the panel is expanded,
 * whether this agent is the one in use, and the per-agent prompt drafts. Drafts are read through
 * draftOf and written back through onDraftChange, both keyed by agent id. A disabled agent shows
 * a notice and the prompt editor. Otherwise the panel shows an in-use button when the agent is not already in use,
 * then the prompt editor, whose save goes to onSave.
 */
/** 成员模块：展开后列出模型、温度和工具，并提供提示词编辑。 */
@Composable
private fun MemberDetail(
    agent: Agent,
    tools: List<String>,
    enabled: Boolean,
    isOpen: Boolean,
    onOpen: () -> Unit,
    draftOf: (String) -> String,
    onDraftChange: (String, String) -> Unit,
    onSave: (String) -> Unit,
    expanded: Boolean = true,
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
                // A disabled agent gets the notice and the prompt editor, but no in-use button.
                if (!enabled) {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .controlSurface(RoundedCornerShape(10.dp), PaperSink)
                            .padding(12.dp),
                    ) {
                        Text(
                            "「${agent.name}」还没写好提示词，现在只是名册上的一个名字。补上提示词，它才会开始干活。",
                            color = InkFaint,
                            fontSize = 11.sp,
                            lineHeight = 18.sp,
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                } else {
                    // 尚未在用时才显示切换按钮
                    if (!isOpen) {
                        // Tapping only calls onOpen; the button hides once the caller passes
                        // isOpen as true.
                        Text(
                            "设为在用",
                            color = Accent,
                            fontSize = 12.5.sp,
                            fontWeight = FontWeight.Medium,
                            modifier = Modifier
                                .clip(RoundedCornerShape(9.dp))
                                .border(1.dp, AccentEdge, RoundedCornerShape(9.dp))
                                .clickable(onClick = onOpen)
                                .padding(horizontal = 13.dp, vertical = 8.dp),
                        )
                        // The gap sits inside the button branch, so the editor gets no extra space
                        // above it when the button is hidden.
                        Spacer(Modifier.height(12.dp))
                    }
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

/** 一行标签加数值。 */
@Composable
private fun FactRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        // The fixed 42.dp label width lines the values up in one column across rows.
        Text(label, color = InkFaint, fontSize = 11.sp, modifier = Modifier.width(42.dp))
        // weight(1f) gives the value the remaining width, so long text wraps inside the row.
        Text(value, color = InkSoft, fontSize = 11.5.sp, modifier = Modifier.weight(1f))
    }
}

/*
 * Renders an editor for one agent's prompt as a Compose UI. The draft lives in local state and is
 * compared, ignoring surrounding whitespace, with the caller's initial text to decide the hint,
 * the Save label and whether Save is clickable. Saving and restoring both go out through onSave,
 * followed by a short message through onNotify. The factory text comes from DefaultPrompts by
 * agentId.
 */
/* ================================ Agent 配置面板 ================================ */

/**
 * 一个 Agent 的提示词编辑器：可以改、保存，也可以恢复成出厂的那份。
 * 文本只按 agentId 记住；和 initial 比较（去掉首尾空白）来判断是否改过。
 */
@Composable
fun PromptEditor(
    agentId: String,
    initial: String,
    onSave: (String) -> Unit,
    onNotify: (String) -> Unit,
) {
    // The remember key is only agentId, so switching agents resets the draft to that agent's
    // initial text. A changed initial for the same agent leaves the draft as it is.
    var text by remember(agentId) { mutableStateOf(initial) }
    // Surrounding whitespace is ignored here, so initial "abc" and draft "abc\n" count as
    // unchanged. This flag only clears when the caller passes the saved text back as initial.
    val dirty = text.trim() != initial.trim()
    // The lookup can yield null, and then the factory-restore button is never shown.
    val default = DefaultPrompts[agentId]
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        // 标签起眼、理由不起眼。它回答的不是"学名"，是"它干活时真读的是哪一份"。
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("提示词", color = InkFaint, fontSize = 11.sp)
            Spacer(Modifier.width(8.dp))
            // This hint and the Save button both follow the same dirty flag.
            Text(
                if (dirty) "改过了，记得保存" else "这就是它干活时读的那份",
                color = if (dirty) Accent else InkFaint,
                fontSize = 10.5.sp,
            )
        }
        Spacer(Modifier.height(7.dp))
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            modifier = Modifier.fillMaxWidth().heightIn(min = 150.dp, max = 300.dp),
            textStyle = TextStyle(color = Ink, fontSize = 12.5.sp, lineHeight = 20.sp),
            shape = RoundedCornerShape(10.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = Accent,
                unfocusedBorderColor = Line,
                focusedContainerColor = PaperSink,
                unfocusedContainerColor = PaperSink,
                cursorColor = Accent,
            ),
        )
        Spacer(Modifier.height(9.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            // 只有改过且不是空白时才能保存
            val canApply = dirty && text.isNotBlank()
            Text(
                if (dirty) "保存" else "已保存",
                modifier = Modifier
                    .clip(RoundedCornerShape(9.dp))
                    .then(
                        if (canApply) Modifier.border(1.dp, AccentEdge, RoundedCornerShape(9.dp))
                            .clickable {
                                // The trimmed text is what gets stored, so once it comes back as
                                // initial, the trimmed comparison sees no change.
                                onSave(text.trim())
                                onNotify("已保存")
                            }
                        else Modifier
                    )
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                color = if (canApply) Accent else InkFaint,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.width(8.dp))
            // The button shows only when a default exists and the draft differs from it, ignoring
            // surrounding whitespace.
            if (default != null && text.trim() != default.trim()) {
                Text(
                    "恢复出厂",
                    modifier = Modifier
                        .clip(RoundedCornerShape(9.dp))
                        .clickable {
                            // The draft is set first so the field shows the default at once. The
                            // default is then saved as is, untrimmed, unlike the Save path.
                            text = default
                            onSave(default)
                            onNotify("已恢复出厂")
                        }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    color = InkSoft,
                    fontSize = 12.sp,
                )
            }
        }
    }
}
