/*
 * Renders a settings screen with one card for each entry of BuiltinAgents, marks the card at
 * currentIndex as active and reports taps through onPick. The caller owns both the selection and
 * the chat prompt; the screen only reads them and reports changes through callbacks. The card
 * whose id is "chat" embeds ChatPromptEditor, which keeps a local draft and passes it to
 * onSaveChatPrompt when saved. Every other card shows its model and temperature through AgentRow,
 * and the plus button only posts a notice through onNotify.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.data.BuiltinAgents
import com.daltedex.novel.ui.theme.Accent
import com.daltedex.novel.ui.theme.AccentEdge
import com.daltedex.novel.ui.theme.AccentSoft
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.InkFaint
import com.daltedex.novel.ui.theme.InkSoft
import com.daltedex.novel.ui.theme.Line
import com.daltedex.novel.ui.theme.LineFaint
import com.daltedex.novel.ui.theme.Paper

/**
 * Apart from scroll position this composable holds no state, so the highlight moves only when the
 * caller recomposes it with a new currentIndex after onPick.
 */
@Composable
fun AgentCfgScreen(
    currentIndex: Int,
    chatPrompt: String,
    onPick: (Int) -> Unit,
    onSaveChatPrompt: (String) -> Unit,
    onBack: () -> Unit,
    onNotify: (String) -> Unit,
) {
    Column(Modifier.fillMaxSize().background(Paper).statusBarsPadding()) {
        // Header
        Row(
            Modifier.fillMaxWidth().height(48.dp).padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { LeziIcon(Ic.back) }
            // The weight fills the space between the two buttons, which pushes the plus button to
            // the right edge.
            Text("智能体", color = InkSoft, fontSize = 12.sp, modifier = Modifier.weight(1f))
            IconButton(onClick = { onNotify("新建智能体 —— 还没接") }) { LeziIcon(Ic.plus) }
        }

        val scroll = rememberScrollState()
        // weight(1f) gives the scrolling list only the height left below the fixed 48dp header, so
        // the header stays in place while the cards scroll.
        Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(scroll).padding(horizontal = 20.dp)) {
            Spacer(Modifier.height(8.dp))
            Text(
                "智能体是「谁在帮你写」。名字、职责、模型、提示词都在这里配；写作时对话抽屉左上角选的那一个，就是这里标「使用中」的那个。",
                color = InkFaint, fontSize = 11.5.sp, lineHeight = 21.sp,
            )
            Spacer(Modifier.height(14.dp))

            // Selection is by position in BuiltinAgents, because onPick reports the index. Reordering the
            // list changes which card currentIndex marks active, and an out-of-range currentIndex
            // marks none.
            BuiltinAgents.forEachIndexed { index, agent ->
                val isActive = index == currentIndex
                // clip runs before background, border and clickable, so the tint, the outline and
                // the ripple all follow the 13dp corners. padding comes after clickable, so taps
                // on the card's padding also select it.
                Column(
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(13.dp))
                        .background(if (isActive) AccentSoft else Color.Transparent)
                        .border(1.dp, if (isActive) AccentEdge else Line, RoundedCornerShape(13.dp))
                        .clickable { onPick(index) }
                        .padding(14.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            Modifier.size(28.dp).clip(RoundedCornerShape(9.dp))
                                .background(if (isActive) Accent else AccentSoft),
                            contentAlignment = Alignment.Center,
                        ) { Text("✦", color = if (isActive) Color.White else Accent, fontSize = 13.sp) }
                        Spacer(Modifier.width(9.dp))
                        Text(agent.name, color = Ink, fontSize = 14.5.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                        if (isActive) Text("使用中", color = Accent, fontSize = 10.5.sp)
                    }
                    Spacer(Modifier.height(11.dp))
                    Box(Modifier.fillMaxWidth().height(1.dp).background(LineFaint))
                    Spacer(Modifier.height(11.dp))
                    AgentRow("职责", agent.duty)
                    // Only an agent whose id is "chat" gets the editor. If no agent has that id,
                    // chatPrompt and onSaveChatPrompt are never used. If several did, each would
                    // get its own editor seeded from the same chatPrompt.
                    if (agent.id == "chat") {
                        ChatPromptEditor(chatPrompt, onSaveChatPrompt, onNotify)
                    } else {
                        AgentRow("模型 / 温度", "${agent.model} · ${agent.temperature}")
                    }
                }
                Spacer(Modifier.height(10.dp))
            }

            Text(
                "前三个的名字与职责还没定 —— 先按「智能体一 / 二 / 三」占位。「聊天机器人」只做对话一件事，底层通道还没接上，先把提示词备好。",
                color = InkFaint, fontSize = 11.5.sp, lineHeight = 21.sp,
            )
            Spacer(Modifier.height(30.dp))
        }
    }
}

/** 聊天机器人 agent 的「预设提示词」编辑器 */
@Composable
private fun ChatPromptEditor(initial: String, onSave: (String) -> Unit, onNotify: (String) -> Unit) {
    // remember has no key, so draft is seeded from initial only on first composition and later
    // values of initial never overwrite it. Once the caller saves and passes the draft back as
    // chatPrompt, dirty turns false and the hint returns to its idle text.
    var draft by remember { mutableStateOf(initial) }
    // dirty is recomputed on every recomposition against the latest initial, not the first one.
    val dirty = draft != initial

    Spacer(Modifier.height(10.dp))
    Text("预设提示词（系统提示词，可整段修改）", color = InkFaint, fontSize = 11.5.sp)
    Spacer(Modifier.height(7.dp))
    OutlinedTextField(
        value = draft,
        onValueChange = { draft = it },
        modifier = Modifier.fillMaxWidth().height(150.dp),
        textStyle = TextStyle(color = Ink, fontSize = 11.5.sp),
        shape = RoundedCornerShape(10.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = Accent,
            unfocusedBorderColor = Line,
            focusedContainerColor = Paper,
            unfocusedContainerColor = Paper,
            cursorColor = Accent,
        ),
    )
    Spacer(Modifier.height(8.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            when {
                draft.isBlank() -> "提示词不能是空的 —— 没有它，「只做对话」的边界就没了"
                dirty -> "改过了，记得保存"
                else -> "对话的底层通道还没接 —— 提示词先备着"
            },
            color = InkFaint, fontSize = 10.5.sp, lineHeight = 15.sp, modifier = Modifier.weight(1f),
        )
        // Save works only when the draft is both changed and non-blank. For example, initial "A"
        // with draft "A " is enabled, while draft "   " stays disabled. A disabled button gets a
        // plain Modifier, so taps do nothing.
        Text(
            "保存",
            color = if (dirty && draft.isNotBlank()) Accent else InkFaint,
            fontSize = 12.sp, fontWeight = FontWeight.Medium,
            modifier = Modifier.clip(RoundedCornerShape(8.dp))
                .then(if (dirty && draft.isNotBlank()) Modifier.clickable { onSave(draft); onNotify("提示词已保存") } else Modifier)
                .padding(horizontal = 10.dp, vertical = 5.dp),
        )
    }
}

@Composable
private fun AgentRow(k: String, v: String) {
    // SpaceBetween puts the label at the left edge and the value at the right edge of the card.
    Row(Modifier.fillMaxWidth().padding(top = 9.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(k, color = InkFaint, fontSize = 11.5.sp)
        Text(v, color = InkFaint, fontSize = 11.5.sp)
    }
}
