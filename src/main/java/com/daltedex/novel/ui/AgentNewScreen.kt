package com.daltedex.novel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.data.ai.agent.ToolPool
import com.daltedex.novel.ui.theme.Accent
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.InkFaint
import com.daltedex.novel.ui.theme.InkSoft
import com.daltedex.novel.ui.theme.Line
import com.daltedex.novel.ui.theme.OnAccent
import com.daltedex.novel.ui.theme.PaperSink
import com.daltedex.novel.ui.theme.pageBackground

/**
 * 新建成员：名字、职责、提示词、工具。名字必填；提示词留空就用默认模板；
 * 工具只能从工具池里勾。建好交给 [onAdded]（带新成员 id）。
 */
@Composable
internal fun AgentNewScreen(
    toolCatalog: List<ToolPool.Entry>,
    onBack: () -> Unit,
    onAddAgent: (name: String, duty: String, prompt: String, tools: List<String>) -> String?,
    onAdded: (String) -> Unit,
    onNotify: (String) -> Unit,
) {
    var name by rememberSaveable { mutableStateOf("") }
    var duty by rememberSaveable { mutableStateOf("") }
    var prompt by rememberSaveable { mutableStateOf("") }
    var tools by rememberSaveable { mutableStateOf(listOf<String>()) }

    Column(
        Modifier.widthIn(max = ReadableWidth).fillMaxHeight()
            .then(pageBackground(PaperSink))
            .statusBarsPadding()
            .imePadding(),
    ) {
        SettingsTopBar(onBack, "新成员")
        Column(
            Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(bottom = 24.dp),
        ) {
            GroupTitle("名字与职责", top = 8.dp)
            Column(Modifier.padding(horizontal = 16.dp)) {
                OutlinedTextField(
                    value = name, onValueChange = { name = it.replace("\n", "").take(16) },
                    modifier = Modifier.fillMaxWidth(), singleLine = true,
                    label = { Text("名字") }, placeholder = { Text("比如：对白打磨") },
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = duty, onValueChange = { duty = it.replace("\n", "") },
                    modifier = Modifier.fillMaxWidth(), singleLine = true,
                    label = { Text("职责") }, placeholder = { Text("一句话：它负责哪一件事") },
                )
            }
            CardNote("一个成员只管一件事 —— 管两件事，等于两件都做不好。")

            GroupTitle("提示词")
            Column(Modifier.padding(horizontal = 16.dp)) {
                OutlinedTextField(
                    value = prompt, onValueChange = { prompt = it },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 140.dp),
                    placeholder = { Text("它是谁、怎么做、怎么说话。留空就先用默认模板，之后在它的页面里改。") },
                )
            }

            GroupTitle("工具（${tools.size} 个）")
            CardBlock {
                toolCatalog.forEachIndexed { i, t ->
                    val on = t.name in tools
                    Column(Modifier.fillMaxWidth()) {
                        Row(
                            Modifier.fillMaxWidth()
                                .pressDim(onClick = { tools = if (on) tools - t.name else tools + t.name })
                                .padding(horizontal = 16.dp, vertical = 11.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Box(
                                Modifier.size(18.dp).clip(RoundedCornerShape(5.dp))
                                    .background(if (on) Accent else Color.Transparent)
                                    .border(1.dp, if (on) Accent else Line, RoundedCornerShape(5.dp)),
                                contentAlignment = Alignment.Center,
                            ) { if (on) LeziIcon("check", 12.dp, OnAccent, 2.2f) }
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                Text(t.summary, color = Ink, fontSize = 13.5.sp)
                                Text(
                                    if (t.writes) "${t.name} · 会改稿" else t.name,
                                    color = if (t.writes) Accent else InkFaint, fontSize = 10.5.sp,
                                )
                            }
                        }
                        if (i != toolCatalog.lastIndex) CardDivider()
                    }
                }
            }
            CardNote("不勾工具也能用：它只回答，一轮问答就结束。会改稿的工具改之前都会先摊一张卡，你点了才动。")
        }

        // 底栏：建好即交给调用方
        Box(Modifier.fillMaxWidth().height(1.dp).background(Line))
        Box(
            Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 16.dp, vertical = 10.dp),
        ) {
            val ready = name.isNotBlank()
            Text(
                "加进工作室",
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .background(if (ready) Accent else Line)
                    .pressable(onClick = {
                        val id = onAddAgent(name, duty, prompt, tools)
                        if (id == null) onNotify("先给它起个名字") else onAdded(id)
                    })
                    .padding(vertical = 13.dp),
                color = if (ready) OnAccent else InkSoft,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
            )
        }
    }
}
