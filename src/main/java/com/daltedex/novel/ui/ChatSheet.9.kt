package com.daltedex.novel.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.data.Notice
import com.daltedex.novel.ui.theme.accent
import com.daltedex.novel.ui.theme.accentSoft
import com.daltedex.novel.ui.theme.ink
import com.daltedex.novel.ui.theme.inkFaint

/**
 * 一张可关的通知卡片：标题、正文，以及可选的链接。
 */
@Composable
private fun NoticeCard(notice: Notice, onClose: () -> Unit) {
    val context = LocalContext.current
    Row(
        Modifier.fillMaxWidth().padding(start = 18.dp, end = 18.dp, top = 10.dp)
            .clip(RoundedCornerShape(11.dp)).background(accentSoft)
            .padding(start = 12.dp, end = 6.dp, top = 9.dp, bottom = 9.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) lets the text take the remaining width, keeping the close button at its own
        // size on the right.
        Column(Modifier.weight(1f)) {
            if (notice.title.isNotBlank()) {
                Text(notice.title, color = accent, fontSize = 12.5.sp,
                    fontWeight = FontWeight.Medium, lineHeight = 18.sp)
                // The gap appears only when both title and body are shown, so a lone title or body
                // gets no stray space.
                if (notice.body.isNotBlank()) Spacer(Modifier.height(3.dp))
            }
            if (notice.body.isNotBlank()) {
                Text(notice.body, color = ink, fontSize = 11.5.sp, lineHeight = 18.sp)
            }
            if (notice.link.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(
                    (notice.linkLabel.ifBlank { "查看" }) + " ›", color = accent, fontSize = 11.sp,
                    modifier = Modifier.clip(RoundedCornerShape(6.dp))
                        .clickable {
                            // A malformed link or a missing handler is swallowed here, and the
                            // user sees no message.
                            runCatching {
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(notice.link)))
                            }
                        }
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                )
            }
        }
        Text(
            "×", color = inkFaint, fontSize = 13.sp,
            modifier = Modifier.clip(RoundedCornerShape(6.dp))
                .clickable(onClick = onClose).padding(horizontal = 8.dp, vertical = 4.dp),
        )
    }
}

/**
 * 叫起系统的语音听写，优先使用离线引擎；识别结果由 launcher 的回调处理。
 */
private fun startVoice(
    ctx: Context,
    launcher: ActivityResultLauncher<Intent>,
    onNotify: (String) -> Unit,
) {
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
        putExtra(RecognizerIntent.EXTRA_PROMPT, "说一句要给 AI 的话")
        putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
    }
    // 没有语音引擎时先提示，免得点了没反应
    val hasVoiceEngine = runCatching {
        // An empty result means no activity handles this intent, so launching would fail. A throw
        // from the query also counts as having no engine.
        ctx.packageManager.queryIntentActivities(intent, 0).isNotEmpty()
    }.getOrDefault(false)
    if (!hasVoiceEngine) {
        onNotify("这台设备没有语音识别（模拟器通常没有）。装一个语音服务，或者直接打字。")
        return
    }
    // This is only a notice and does not return: recognition still launches, and the network is
    // used when no on-device engine exists.
    if (!onDeviceReady(ctx)) onNotify("这台设备没装离线语音包，这次识别要走网络。")
    // 启动失败时也提示一句
    runCatching { launcher.launch(intent) }
        .onFailure { onNotify("语音识别没启动起来。直接打字吧。") }
}

private fun onDeviceReady(ctx: Context): Boolean =
    runCatching {
        // SpeechRecognizer.isOnDeviceRecognitionAvailable exists only from API 31 (S). The &&
        // short-circuits, so older devices get false without calling it, and any throw also
        // becomes false.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            SpeechRecognizer.isOnDeviceRecognitionAvailable(ctx)
    }.getOrDefault(false)

/** 把一段文字交给系统分享面板。 */
internal fun shareText(ctx: Context, text: String, onNotify: (String) -> Unit) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }
    val opened = runCatching { ctx.startActivity(Intent.createChooser(intent, "分享这段")) }
    // Failure to open the chooser is reported instead of crashing.
    if (opened.isFailure) onNotify("没有能接收文字的应用")
}
