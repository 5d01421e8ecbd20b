/*
 * Compose panels for a settings screen: a system-prompt editor and an API access panel, plus small
 * field, tab and stepper widgets they build on. Each panel keeps its in-progress edits in
 * remembered local state. Nothing is persisted here: saving, fetching models and picking a default
 * go out through caller callbacks. Displayed settings such as the model list and the current
 * default are read back from the passed-in pool or relay, so they change only when the caller
 * supplies updated objects.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.data.AiRelay
import com.daltedex.novel.ui.theme.Accent
import com.daltedex.novel.ui.theme.AccentEdge
import com.daltedex.novel.ui.theme.AccentSoft
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.InkFaint
import com.daltedex.novel.ui.theme.InkSoft
import com.daltedex.novel.ui.theme.Line
import com.daltedex.novel.ui.theme.PaperSink

// ── 提示词面板 ─────────────────────────────────────────────────────────────────
@Composable
fun PromptPanel(pool: CharPool, onSavePrompt: (String) -> Unit, onNotify: (String) -> Unit) {
    // Seeds the editor from the pool's current system prompt, offers DEFAULT_SYSTEM_PROMPT as the
    // restore target, and always turns on the usage hint.
    PromptEditor(initial = pool.systemPrompt, defaultPrompt = DEFAULT_SYSTEM_PROMPT,
        warnNoArgs = true, onSavePrompt, onNotify)
}

/**
 * Generic prompt editor. Its buffer is local until the user taps save or restore, and each tap
 * hands the text straight to onSave.
 */
@Composable
private fun PromptEditor(initial: String, defaultPrompt: String, warnNoArgs: Boolean,
                          onSave: (String) -> Unit, onNotify: (String) -> Unit) {
    // Keyed on initial, so when the caller passes a different saved prompt, the buffer resets to
    // it and drops unsaved edits. Without the key, the field would keep showing the old text.
    val text = remember(initial) { mutableStateOf(initial) }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        // Only shown when warnNoArgs is true, which PromptPanel always passes.
        if (warnNoArgs) Text("直接写一段话 —— 每轮自动附上已登记的人物、世界观和用户接管身份；拿不准就恢复出场提示词。",
            color = InkFaint, fontSize = 12.sp, modifier = Modifier.padding(bottom = 10.dp))
        // Takes the remaining vertical space via weight(1f), so the buttons stay pinned below it.
        // The decoration box draws the placeholder first and then inner(), so typed text and
        // cursor sit on top.
        BasicTextField(value = text.value, onValueChange = { text.value = it },
            textStyle = TextStyle(color = Ink, fontSize = 13.sp, lineHeight = 22.sp),
            cursorBrush = SolidColor(Accent),
            modifier = Modifier.weight(1f).fillMaxWidth()
                .clip(RoundedCornerShape(12.dp)).background(PaperSink)
                .border(1.dp, Line, RoundedCornerShape(12.dp)).padding(14.dp),
            decorationBox = { inner -> if (text.value.isEmpty()) Text("写一段话，描述你想要的对话风格。", color = InkFaint, fontSize = 13.sp); inner() })
        Spacer(Modifier.height(12.dp))
        Row(Modifier.fillMaxWidth()) {
            Text("恢复出场提示词", color = InkSoft, fontSize = 13.sp, modifier = Modifier.clip(RoundedCornerShape(10.dp))
                .border(1.dp, Line, RoundedCornerShape(10.dp))
                .clickable {
                    // Updates the visible buffer as well as saving. Otherwise the field would keep
                    // showing the edited text after the stored prompt was reset.
                    text.value = defaultPrompt
                    onSave(defaultPrompt)
                    onNotify("已恢复出场提示词")
                }.padding(horizontal = 14.dp, vertical = 9.dp))
            Spacer(Modifier.width(10.dp))
            Text("保存", color = Accent, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                modifier = Modifier.clip(RoundedCornerShape(10.dp))
                    .border(1.dp, AccentEdge, RoundedCornerShape(10.dp))
                    .clickable {
                        // Saves whatever is in the buffer, including an empty string.
                        onSave(text.value)
                        onNotify("提示词已保存 —— 下一次发消息生效")
                    }.padding(horizontal = 16.dp, vertical = 9.dp))
        }
    }
}

// ── API 接入面板：双预设 + 一键获取模型 ─────────────────────────────────────
@Composable
private fun AccessPanel(relay: AiRelay, onFetch: (String, String, (List<String>, String) -> Unit) -> Unit,
                         onPickModel: (String) -> Unit, onNotify: (String) -> Unit) {
    // Remembered without keys, so these are captured once when the panel enters composition. Later
    // changes to relay do not overwrite what the user is typing.
    val base = remember { mutableStateOf(relay.baseUrl) }
    val key  = remember { mutableStateOf(relay.apiKey) }
    val fetching = remember { mutableStateOf(false) }
    // 当前所选预设：默认 DeepSeek；若用户已配过中转站，则反映为「自定义」。
    val mode = remember {
        // For example, a relay with isDeepSeek false and configured true opens on the custom tab.
        // Any unconfigured relay, or a DeepSeek one, opens on "ds".
        mutableStateOf(if (!relay.isDeepSeek && relay.configured) "custom" else "ds")
    }
    // Captured during composition because the click lambda below cannot read composition locals
    // itself.
    val ctx = LocalContext.current

    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // —— 两个预设切换 ——
        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).border(1.dp, Line,
                RoundedCornerShape(10.dp)), verticalAlignment = Alignment.CenterVertically) {
            ModeTab("DeepSeek 官方", mode.value == "ds", Modifier.weight(1f)) { mode.value = "ds" }
            Box(Modifier.width(1.dp).height(34.dp).background(Line))
            ModeTab("自定义中转站", mode.value == "custom", Modifier.weight(1f)) { mode.value = "custom" }
        }
        Spacer(Modifier.height(14.dp))

        // Only the hint text and the base-URL field differ between modes. The key field and fetch
        // button below are shared.
        if (mode.value == "ds") {
            Text("三步：① 点下面按钮去 DeepSeek 官网注册并实名；② 在「API Keys」页建一个 Key 并复制；③ 粘到下面，点「完成配置」。",
                color = InkFaint, fontSize = 11.5.sp, lineHeight = 20.sp)
            Spacer(Modifier.height(10.dp))
            Text("前往 DeepSeek 官网申请 API Key ↗",
                color = Accent, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                modifier = Modifier.clip(RoundedCornerShape(10.dp))
                    .border(1.dp, AccentEdge, RoundedCornerShape(10.dp))
                    .clickable { openDeepSeekSite(ctx, onNotify) }.padding(horizontal = 14.dp, vertical = 9.dp))
            Spacer(Modifier.height(12.dp))
        } else {
            Text("填一个 OpenAI 兼容的中转站地址和 Key，点「一键获取模型」，再从列表里点一个设为默认。",
                color = InkFaint, fontSize = 11.5.sp, lineHeight = 20.sp)
            Spacer(Modifier.height(14.dp))
            // base.value survives switching to the DeepSeek tab and back, because the state lives
            // outside this branch.
            AiField("接口地址", "https://…/v1", base.value, { base.value = it })
            Spacer(Modifier.height(10.dp))
        }

        // Both tabs edit the same key state, so a key typed under one preset is still there after
        // switching.
        AiField(if (mode.value == "ds") "DeepSeek API Key" else "API Key", "sk-…", key.value, { key.value = it }, secret = true)
        Spacer(Modifier.height(12.dp))

        // Recomputed on every recomposition, so the click below always uses the tab currently
        // selected. In "ds" mode the typed base URL is ignored.
        val effectiveBase = if (mode.value == "ds") "https://api.deepseek.com" else base.value
        // While fetching is true, the border and clickable are left out, so the button cannot be
        // tapped again until the flag is cleared. fetchModels receives the fetching and key
        // MutableState objects themselves, not snapshots of their values.
        Text(if (fetching.value) "正在获取…" else if (mode.value == "ds") "完成配置（获取模型）" else "一键获取模型",
            color = if (fetching.value) InkFaint else Accent, fontSize = 13.sp, fontWeight = FontWeight.Medium,
            modifier = Modifier.clip(RoundedCornerShape(10.dp))
                .then(if (fetching.value) Modifier else Modifier
                    .border(1.dp, AccentEdge, RoundedCornerShape(10.dp))
                    .clickable { fetchModels(onFetch, effectiveBase, fetching, key, onNotify) })
                .padding(horizontal = 16.dp, vertical = 9.dp))
        Spacer(Modifier.height(18.dp))

        Text("模型", color = InkFaint, fontSize = 11.sp, letterSpacing = 1.2.sp)
        Spacer(Modifier.height(8.dp))
        // With no models, the message depends on relay.configured: either prompt a fetch or ask
        // for the address and key first.
        if (relay.models.isEmpty()) {
            Text(if (relay.configured) "还没获取过模型 —— 点上面的「一键获取模型」。" else "先填好上面的地址和 Key。",
                color = InkFaint, fontSize = 12.sp)
        } else {
            // The highlighted row is compared against relay.model, not local state. The highlight
            // therefore moves only after the caller supplies a relay with the new model.
            relay.models.forEach { m ->
                val active = m == relay.model
                Row(Modifier.fillMaxWidth().padding(bottom = 6.dp).clip(RoundedCornerShape(10.dp))
                        .background(if (active) AccentSoft else Color.Transparent)
                        .border(1.dp, if (active) AccentEdge else Line, RoundedCornerShape(10.dp))
                        .clickable { pickModel(onPickModel, m) }.padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // Long model ids are cut to one line. The weight pushes the "默认" tag to the
                    // right edge.
                    Text(m, color = if (active) Ink else InkSoft, fontSize = 12.5.sp, maxLines = 1,
                        modifier = Modifier.weight(1f))
                    if (active) Text("默认", color = Accent, fontSize = 10.5.sp)
                }
            }
        }
    }
}

@Composable
private fun ModeTab(label: String, active: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // The caller's modifier, which carries the weight, is applied first. Padding comes after
    // clickable, so the whole padded tab area responds to taps.
    Box(modifier.background(if (active) AccentSoft else Color.Transparent).clickable(onClick = onClick).padding(vertical = 10.dp),
        contentAlignment = Alignment.Center) {
        Text(label, color = if (active) Accent else InkSoft, fontSize = 13.sp,
            fontWeight = if (active) FontWeight.Medium else FontWeight.Normal)
    }
}

/**
 * Stateless text field: the caller owns value and must feed onChange results back for typing to
 * show up.
 */
@Composable
private fun AiField(label: String, placeholder: String, value: String, onChange: (String) -> Unit, secret: Boolean = false) {
    Column(Modifier.fillMaxWidth()) {
        Text(label, color = InkFaint, fontSize = 10.5.sp, letterSpacing = 1.2.sp)
        Spacer(Modifier.height(6.dp))
        BasicTextField(value = value, onValueChange = onChange, singleLine = true,
            textStyle = TextStyle(color = Ink, fontSize = 13.sp), cursorBrush = SolidColor(Accent),
            visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(PaperSink)
                .border(1.dp, Line, RoundedCornerShape(10.dp)).padding(horizontal = 12.dp, vertical = 11.dp),
            decorationBox = { inner -> if (value.isEmpty()) Text(placeholder, color = InkFaint, fontSize = 13.sp); inner() })
    }
}

/**
 * Percent stepper that holds no state. Each control reports a proposed new value, and the display
 * changes only when the caller passes it back as value.
 */
@Composable
private fun WeightItem(label: String, value: Int, onChange: (Int) -> Unit) {
    val shape = RoundedCornerShape(10.dp)
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = InkSoft, fontSize = 12.sp, modifier = Modifier.weight(1f))
            Text("$value%", color = Accent, fontSize = 11.sp, fontWeight = FontWeight.Medium)
        }
        Spacer(Modifier.height(5.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.clip(shape).background(PaperSink).border(1.dp, Line, shape)
                    .clickable { onChange(value - 1) }.padding(horizontal = 9.dp, vertical = 4.dp)) {
                Text("−", color = InkSoft, fontSize = 13.sp)
            }
            Spacer(Modifier.width(7.dp))
            // Only input that parses as an Int is forwarded. Clearing the field or typing "12a"
            // gives null, so nothing is sent and the field redraws the previous value.
            BasicTextField(value = value.toString(), onValueChange = { v -> v.toIntOrNull()?.let(onChange) },
                singleLine = true, textStyle = TextStyle(color = Ink, fontSize = 12.sp, textAlign = TextAlign.Center),
                cursorBrush = SolidColor(Accent), modifier = Modifier.width(44.dp).clip(shape).background(PaperSink)
                    .border(1.dp, Line, shape).padding(vertical = 4.dp))
            Spacer(Modifier.width(7.dp))
            Box(Modifier.clip(shape).background(PaperSink).border(1.dp, Line, shape)
                    .clickable { onChange(value + 1) }.padding(horizontal = 9.dp, vertical = 4.dp)) {
                Text("+", color = Accent, fontSize = 13.sp)
            }
        }
    }
}
