/*
 * Shows a developer screen with build values, the settings of the given AiRelay, a list of
 * in-memory AI call records and two quick actions. The log list comes from an AiLog snapshot taken
 * once when the screen enters composition, so the list and the copied call count both reflect that
 * moment. The relay's fields and the prompt length are read directly on each composition.
 * DbSectionTitle and DbRow give every block the same heading style and the same aligned label and
 * value layout.
 */
package com.daltedex.novel.ui

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.BuildConfig
import com.daltedex.novel.data.AiRelay
import com.daltedex.novel.data.ai.AiLog
import com.daltedex.novel.ui.theme.Accent
import com.daltedex.novel.ui.theme.Danger
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.InkFaint
import com.daltedex.novel.ui.theme.InkSoft
import com.daltedex.novel.ui.theme.LineFaint
import com.daltedex.novel.ui.theme.Paper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 开发者页：构建信息、AI 配置、内存中的 AI 调用日志和快捷操作。
 */
@Composable
fun DebugScreen(relay: AiRelay, chatPromptLength: Int, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // remember keeps this one snapshot across recompositions, so the rendered entries and the
    // calls count in the clipboard text always agree.
    val logs = remember { AiLog.snapshot() }
    // Remembered so the formatter is not rebuilt on each recomposition; the pattern turns a
    // timestamp into text such as 03-14 09:05:27.
    val fmt = remember { SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA) }

    // statusBarsPadding keeps the 48dp toolbar below the system status bar, and Paper fills the
    // area behind it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Paper)
            .statusBarsPadding()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onBack) { LeziIcon(Ic.back) }
            Text(
                text = "开发者", color = InkSoft, fontSize = 12.sp,
                modifier = Modifier.weight(1f)
            )
        }

        // weight(1f) gives this body the height left under the toolbar, which gives verticalScroll
        // a bounded viewport to scroll within.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
        ) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = "这一页只存在于 debug 构建；release 包里没有入口也没有路由。",
                color = Danger, fontSize = 11.sp, lineHeight = 16.sp
            )
            Spacer(Modifier.height(16.dp))

            DbSectionTitle("构建")
            // The version text is typed here and again in the copied summary, so both places must
            // change together.
            DbRow("版本", "0.6.10 (28)")
            DbRow("DEBUG", BuildConfig.DEBUG.toString())

            Spacer(Modifier.height(16.dp))
            DbSectionTitle("AI 配置")
            DbRow("通道", if (relay.isDeepSeek) "DeepSeek 官方" else "自定义中转站")
            DbRow("baseUrl", relay.baseUrl.ifBlank { "(空)" })
            // Masks the key to its first six and last four characters, so "sk-abcdef123456wxyz"
            // shows as "sk-abc…wxyz"; a blank key shows a placeholder.
            DbRow(
                "apiKey",
                relay.apiKey.let { k ->
                    if (k.isBlank()) "(空)" else k.take(6) + "…" + k.takeLast(4)
                }
            )
            DbRow("默认模型", relay.model.ifBlank { "(未选)" })
            DbRow("模型缓存", "${relay.models.size} 个")
            DbRow("聊天提示词", "$chatPromptLength 字")

            Spacer(Modifier.height(16.dp))
            DbSectionTitle("AI 调用日志（内存 · 最多 30 条）")
            // An empty snapshot shows a single hint line in place of the list.
            if (logs.isEmpty()) {
                Text("还没有调用记录。", color = InkFaint, fontSize = 12.sp)
            } else {
                // Walks the snapshot in reverse order; each entry shows a status line, the model
                // and the detail text, followed by a 1dp divider.
                logs.reversed().forEach { l ->
                    Column(Modifier.fillMaxWidth().padding(bottom = 7.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // ok picks both the mark and the colour, and at is handed to Date as
                            // epoch milliseconds before formatting.
                            Text(
                                text = (if (l.ok) "✓ " else "✗ ") + fmt.format(Date(l.at)),
                                color = if (l.ok) Accent else Danger,
                                fontSize = 11.sp, fontWeight = FontWeight.Medium
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                text = "${l.ms} ms · ${l.turns} turns",
                                color = InkFaint, fontSize = 10.5.sp
                            )
                        }
                        Text(text = l.model, color = InkSoft, fontSize = 11.sp)
                        Text(
                            text = l.detail, color = InkFaint, fontSize = 10.5.sp,
                            lineHeight = 15.sp
                        )
                    }
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(LineFaint)
                    )
                }
            }

            Spacer(Modifier.height(16.dp))
            DbSectionTitle("快捷")
            Text(
                text = "复制调试信息到剪贴板",
                color = Accent, fontSize = 13.sp,
                modifier = Modifier
                    .clickable {
                        // Builds key=value lines with the version, relay, model and model count;
                        // for the official channel relay is "deepseek" rather than the base URL,
                        // and the API key is not included.
                        val txt = buildString {
                            append("version=0.6.10 code=28\n")
                            append("relay=${if (relay.isDeepSeek) "deepseek" else relay.baseUrl}\n")
                            append("model=${relay.model}\n")
                            append("models=${relay.models.size}\n")
                            append("calls=${logs.size}\n")
                        }
                        val cm =
                            ctx.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // setPrimaryClip replaces whatever the clipboard held, and "lezi-debug" is
                        // the clip's label, not part of the copied text.
                        cm.setPrimaryClip(ClipData.newPlainText("lezi-debug", txt))
                    }
                    .padding(vertical = 6.dp)
            )
            Text(
                text = "清空 AI 调用日志",
                color = Danger, fontSize = 13.sp,
                modifier = Modifier
                    .clickable { AiLog.clear() }
                    .padding(vertical = 6.dp)
            )
            Spacer(Modifier.height(30.dp))
        }
    }
}

/**
 * Emits a letter-spaced muted heading and an 8dp gap straight into the caller's Column, so it adds
 * no wrapper of its own.
 */
@Composable
private fun DbSectionTitle(text: String) {
    Text(text = text, color = InkFaint, fontSize = 11.sp, letterSpacing = 1.5.sp)
    Spacer(Modifier.height(8.dp))
}

@Composable
private fun DbRow(label: String, value: String) {
    // The label takes a fixed 90dp so all values start at the same x. The value takes the
    // remaining width and wraps, and top alignment keeps the label beside a long value's first
    // line.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 6.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label, color = InkSoft, fontSize = 12.sp,
            modifier = Modifier.width(90.dp)
        )
        Text(text = value, color = Ink, fontSize = 12.sp, modifier = Modifier.weight(1f))
    }
}
