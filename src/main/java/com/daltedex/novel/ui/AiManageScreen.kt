/*
 * Renders a screen for editing an OpenAI-compatible relay address and key, fetching that relay's
 * model list and choosing a default model. The address, the key and the in-progress flag live only
 * in this composable. The stored values arrive through relay, and every change leaves through the
 * callbacks. A fetch hands the current text to onFetch, whose done callback clears the busy flag
 * and reports the outcome via onNotify. The model list is drawn from relay.models, so it changes
 * only when the caller passes an updated relay; tapping a row sends its name to onPickModel.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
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
import com.daltedex.novel.ui.theme.LineFaint
import com.daltedex.novel.ui.theme.Paper

/**
 * AI 管理页：中转站的配置（地址、Key），以及从拉取到的模型列表里指定默认模型。
 */
@Composable
fun AiManageScreen(
    relay: AiRelay,
    onBack: () -> Unit,
    onFetch: (baseUrl: String, apiKey: String, done: (models: List<String>?, error: String?) -> Unit) -> Unit,
    onPickModel: (String) -> Unit,
    onNotify: (String) -> Unit,
) {
    // 网址 / Key / 获取中，是这一页自己的临时状态。
    var baseUrl by remember { mutableStateOf(relay.baseUrl) }
    // Both text fields are seeded from relay only on first composition, because remember here has
    // no key, so later changes to relay do not overwrite what the user has typed.
    var apiKey by remember { mutableStateOf(relay.apiKey) }
    // While this is true the fetch button loses its border and click handler, so a second request
    // cannot start until done resets it.
    var fetching by remember { mutableStateOf(false) }

    // 按钮点击逻辑；点击时读取当前的地址和 Key。
    val onBaseUrlChange = remember { { value: String -> baseUrl = value } }
    val onApiKeyChange = remember { { value: String -> apiKey = value } }
    // This is keyed only on the two callbacks. The lambda reads baseUrl and apiKey through their
    // state delegates when it runs, so each click sends the latest typed text even though the
    // lambda itself is reused across recompositions.
    val onFetchClick = remember(onFetch, onNotify) {
        {
            fetching = true
            // The done callback clears fetching before choosing a message in every branch, so the
            // button comes back whether the call failed or succeeded.
            onFetch(baseUrl, apiKey) { models, error ->
                fetching = false
                onNotify(
                    when {
                        // An error wins over any list: an error of "timeout" yields "获取失败：timeout"
                        // even when models is non-null. Only a null list reaches the next branch,
                        // so an empty list falls through to the count message and reports 0
                        // models.
                        error != null -> "获取失败：$error"
                        models == null -> "没有返回任何模型"
                        else -> "已获取 ${models.size} 个模型，点一个设为默认"
                    },
                )
            }
        }
    }

    // statusBarsPadding keeps the header below the system status bar instead of drawing under it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Paper)
            .statusBarsPadding(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Text(text = "←", color = InkSoft, fontSize = 18.sp)
            }
            Text(
                text = "AI 管理",
                modifier = Modifier.weight(1f),
                color = InkSoft,
                fontSize = 12.sp,
            )
        }

        // weight(1f) gives the scrolling area whatever height is left under the 48dp header, and
        // verticalScroll needs that bounded height to know how far to scroll.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
        ) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = "填一个 OpenAI 兼容的中转站地址和 Key，点「一键获取模型」拉取列表，再从列表里点一个设为默认。对话的底层通道还没接 —— 这一页先把配置备好。",
                color = InkFaint,
                fontSize = 11.5.sp,
                lineHeight = 21.sp,
            )

            Spacer(Modifier.height(16.dp))
            Text(
                text = "中转站",
                color = InkFaint,
                fontSize = 11.sp,
                letterSpacing = 1.5.sp,
            )
            Spacer(Modifier.height(8.dp))
            AiField(
                label = "接口地址",
                hint = "https://…/v1",
                value = baseUrl,
                onChange = onBaseUrlChange,
            )
            Spacer(Modifier.height(10.dp))
            AiField(
                label = "API Key",
                hint = "sk-…",
                value = apiKey,
                onChange = onApiKeyChange,
                masked = true,
            )

            Spacer(Modifier.height(12.dp))
            // Modifier order matters here. clip comes first so the click ripple stays inside the
            // rounded corners, and padding comes after clickable so the whole padded area responds
            // to taps.
            Text(
                text = if (fetching) "正在获取…" else "一键获取模型",
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .then(
                        if (fetching) Modifier
                        else Modifier
                            .border(1.dp, AccentEdge, RoundedCornerShape(10.dp))
                            .clickable(onClick = onFetchClick),
                    )
                    .padding(horizontal = 16.dp, vertical = 9.dp),
                color = if (fetching) InkFaint else Accent,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                text = "Key 只存在本机应用的私有目录；获取模型只是列名字，不产生推理费用。",
                color = InkFaint,
                fontSize = 10.5.sp,
                lineHeight = 16.sp,
            )

            Spacer(Modifier.height(22.dp))
            Box(Modifier.fillMaxWidth().height(1.dp).background(LineFaint))
            Spacer(Modifier.height(18.dp))

            Text(
                text = "模型",
                color = InkFaint,
                fontSize = 11.sp,
                letterSpacing = 1.5.sp,
            )
            Spacer(Modifier.height(8.dp))
            // With no models, the hint depends on relay.configured: a configured relay is told to
            // fetch, and otherwise the user is asked to fill in the address and key first.
            if (relay.models.isEmpty()) {
                Text(
                    text = if (relay.configured) "还没获取过模型 —— 点上面的「一键获取模型」。"
                    else "先填好上面的地址和 Key。",
                    color = InkFaint,
                    fontSize = 12.sp,
                )
            } else {
                relay.models.forEach { modelName ->
                    val current = modelName == relay.model
                    // Only the row whose name equals relay.model gets the soft fill, accent
                    // border, darker text and the default tag; if relay.model matches no name, no
                    // row is highlighted.
                    val modelColors = if (current) AccentSoft else Color.Transparent
                    val modelBorder = if (current) AccentEdge else Line
                    // remember inside forEach is tied to call position. Keying it on modelName
                    // rebuilds the lambda when the list changes order or content, instead of
                    // reusing one that would pick a different model.
                    val onModelPick = remember(modelName, onPickModel) { { onPickModel(modelName) } }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 6.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(modelColors)
                            .border(1.dp, modelBorder, RoundedCornerShape(10.dp))
                            .clickable(onClick = onModelPick)
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) lets the name take the remaining width, and maxLines = 1
                        // keeps a long name on one line so the default tag stays at the right
                        // edge.
                        Text(
                            text = modelName,
                            modifier = Modifier.weight(1f),
                            color = if (current) Ink else InkSoft,
                            fontSize = 12.5.sp,
                            maxLines = 1,
                        )
                        if (current) {
                            Text(
                                text = "默认",
                                color = Accent,
                                fontSize = 10.5.sp,
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.height(24.dp))
            Text(
                text = "对话的底层实现还没接 —— 这里配好的中转站和模型，是给将来接通时用的。",
                color = InkFaint,
                fontSize = 11.sp,
                lineHeight = 18.sp,
            )
            Spacer(Modifier.height(30.dp))
        }
    }
}

/**
 * Draws a label above a single-line outlined text field that keeps no state of its own: the caller
 * owns value and receives every edit through onChange, and with masked set,
 * PasswordVisualTransformation only changes how characters are drawn while onChange still gets the
 * plain text.
 */
@Composable
private fun AiField(
    label: String,
    hint: String,
    value: String,
    onChange: (String) -> Unit,
    masked: Boolean = false,
) {
    Column {
        Text(text = label, color = InkSoft, fontSize = 11.5.sp)
        Spacer(Modifier.height(6.dp))
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            singleLine = true,
            textStyle = androidx.compose.ui.text.TextStyle(color = Ink, fontSize = 12.5.sp),
            placeholder = { Text(text = hint, color = InkFaint, fontSize = 12.5.sp) },
            visualTransformation = if (masked) PasswordVisualTransformation() else VisualTransformation.None,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = Paper,
                unfocusedContainerColor = Paper,
                cursorColor = Accent,
                focusedBorderColor = Accent,
                unfocusedBorderColor = Line,
            ),
        )
    }
}
