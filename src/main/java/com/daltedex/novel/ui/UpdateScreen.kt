/*
 * Renders the in-app update page: a fixed header, a card with the installed version, then a body
 * chosen by the UpdateState passed in. The screen keeps no update progress of its own. Checks,
 * downloads and resets go back to the caller through callbacks, and the page changes only when a
 * new state is passed in. Two branches do local work. Available loads the intermediate releases in
 * a coroutine, and Ready checks install permission and launches installUpdate on the IO
 * dispatcher. The private Hint, BackupHint and Primary composables and the mb formatter keep the
 * branches visually uniform.
 */
package com.daltedex.novel.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.data.ReleasedVersion
import com.daltedex.novel.data.RemoteVersion
import com.daltedex.novel.data.Updater
import com.daltedex.novel.ui.theme.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 应用内升级页，按 UpdateState 分支显示。
 */
@Composable
fun UpdateScreen(
    state: UpdateState,
    localVersion: Pair<Int, String>,
    onBack: () -> Unit,
    onCheck: () -> Unit,
    onDownload: (RemoteVersion) -> Unit,
    onReset: () -> Unit,
    onNotify: (String) -> Unit,
) {
    // The context serves the Updater calls, the permission settings page and the browser intent in
    // the Failed branch.
    val ctx = LocalContext.current
    // This scope is bound to the composable's lifetime, so the install coroutine started from the
    // Ready branch is cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Destructured as (versionCode, versionName); both are only displayed in the card and are not
    // compared with the remote version here.
    val (localCode, localName) = localVersion
    // 进屏时如果还是 Idle，就自动触发一次检查。
    LaunchedEffect(Unit) { if (state is UpdateState.Idle) onCheck() }

    // statusBarsPadding keeps the header below the status bar while the Paper background still
    // fills the whole screen.
    Column(
        Modifier
            .fillMaxSize()
            .background(Paper)
            .statusBarsPadding()
    ) {
        // 顶栏：返回键 + 标题。
        Row(
            Modifier.fillMaxWidth().height(48.dp).padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back arrow is a plain text glyph, and tapping it only calls onBack.
            IconButton(onClick = onBack) { Text("←") }
            Text(
                "检查更新", Modifier.weight(1f),
                color = InkSoft, fontSize = 12.sp,
            )
        }

        // weight(1f) gives this body all the height left under the 48dp header, so long content
        // scrolls here while the header stays put.
        Column(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
        ) {
            Spacer(Modifier.height(8.dp))

            // 当前版本卡。
            Column(
                Modifier.fillMaxWidth()
                    .controlSurface(RoundedCornerShape(13.dp), PaperCard)
                    .padding(16.dp)
            ) {
                // Bottom alignment plus the 5dp bottom padding on the small labels lines them up
                // near the baseline of the large version name.
                Row(
                    verticalAlignment = Alignment.Bottom,
                ) {
                    Text("v$localName",
                        color = Ink, fontSize = 26.sp,
                        fontWeight = FontWeight.Medium,
                        letterSpacing = (-0.5).sp)
                    Spacer(Modifier.width(8.dp))
                    Text("内测版",
                        color = Accent, fontSize = 10.5.sp,
                        modifier = Modifier.padding(bottom = 5.dp))
                    // The weighted spacer pushes the versionCode label to the right edge of the
                    // card.
                    Spacer(Modifier.weight(1f))
                    Text("versionCode $localCode",
                        color = InkFaint, fontSize = 10.5.sp,
                        modifier = Modifier.padding(bottom = 5.dp))
                }
                Spacer(Modifier.height(6.dp))
                Text("当前安装的版本", color = InkFaint, fontSize = 11.sp)
            }

            Spacer(Modifier.height(22.dp))

            // 主体区——按状态分支。
            when (val s = state) {
                is UpdateState.Idle -> {
                    // Usually shown only briefly, because the entry effect calls onCheck right
                    // away; the button covers a state that stays Idle.
                    Hint("点下面的按钮检查有没有新版本。")
                    Spacer(Modifier.height(16.dp))
                    Primary("检查更新", onCheck)
                }
                is UpdateState.Checking -> {
                    // No button here, so a second check cannot be started from this page while one
                    // is running.
                    Hint("正在检查…")
                }
                is UpdateState.UpToDate -> {
                    Hint("已是最新版本。")
                    Spacer(Modifier.height(16.dp))
                    Primary("再检查一次", onCheck)
                }
                is UpdateState.Available -> {
                    // 按当前安装的版本号拉取历史记录，只留比远端版本旧的；
                    // 读不到安装版本时按 0 处理。
                    var skipped by remember(s.remote.code) {
                        // Keyed on the remote code, so a different remote version starts again
                        // from an empty list, and the section stays hidden until the effect below
                        // fills it.
                        mutableStateOf<List<ReleasedVersion>>(emptyList())
                    }
                    LaunchedEffect(s.remote.code) {
                        // Any exception here, including a failed cast to Application, falls back
                        // to 0 as the installed code.
                        val installedCode = runCatching {
                            Updater.installed(ctx.applicationContext as Application).first
                        }.getOrDefault(0)
                        // The fetch runs on IO and anything not older than the remote is dropped:
                        // if it returns codes 13, 14 and 15 for remote 15, only 13 and 14 are
                        // kept.
                        skipped = withContext(Dispatchers.IO) { fetchUpdatesSince(installedCode) }
                            .filter { it.code < s.remote.code }
                    }
                    Text("发现新版本 v${s.remote.name}",
                        color = Ink, fontSize = 16.sp,
                        fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(8.dp))
                    // Blank notes, including whitespace only, produce no card at all.
                    if (s.remote.notes.isNotBlank()) {
                        // 更新说明单独成卡，只在有说明时出现。
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(AccentSoft)
                                .border(1.dp, AccentEdge, RoundedCornerShape(12.dp))
                                .padding(14.dp)
                        ) {
                            Text(s.remote.notes, color = Ink,
                                fontSize = 12.5.sp, lineHeight = 21.sp)
                        }
                    }
                    // 这次升级顺带的中间版本，非空才显示，最多列 3 个。
                    if (skipped.isNotEmpty()) {
                        Spacer(Modifier.height(10.dp))
                        val count = skipped.size
                        // One version is named directly; five would read as "这次升级还会带上 5 个版本".
                        val label = if (count == 1) "这次升级还会带上 v${skipped.first().name}"
                            else "这次升级还会带上 $count 个版本"
                        Text(label, color = InkFaint, fontSize = 11.5.sp)
                        Spacer(Modifier.height(6.dp))
                        // At most three versions are listed, each with at most three of its items.
                        skipped.take(3).forEach { v ->
                            Column(
                                Modifier
                                    .fillMaxWidth()
                                    .padding(bottom = 6.dp)
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(Paper)
                                    .padding(horizontal = 12.dp, vertical = 9.dp),
                            ) {
                                Text("v${v.name} · ${v.title}",
                                    color = InkSoft, fontSize = 12.sp,
                                    fontWeight = FontWeight.Medium)
                                v.items.take(3).forEach {
                                    Spacer(Modifier.height(3.dp))
                                    Text("· $it",
                                        color = InkFaint, fontSize = 11.sp,
                                        lineHeight = 17.sp)
                                }
                            }
                        }
                        // The remainder is counted against the full list, e.g. 5 skipped versions
                        // give "还有 2 个版本".
                        if (skipped.size > 3) {
                            Text("还有 ${skipped.size - 3} 个版本，完整记录在「关于 → 版本记录」里",
                                color = InkFaint, fontSize = 11.sp)
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    // A size of zero or less leaves the size off the button; 5,242,880 bytes gives
                    // " · 5.0 MB".
                    val sizeTxt = if (s.remote.size > 0) " · ${mb(s.remote.size)}" else ""
                    // The whole RemoteVersion is passed to the caller; this screen starts no
                    // download itself.
                    Primary("下载并安装$sizeTxt") { onDownload(s.remote) }
                    Spacer(Modifier.height(12.dp))
                    BackupHint()
                }
                is UpdateState.Downloading -> {
                    // Computed in float, so got * 100 cannot overflow a Long; 3,000,000 of
                    // 12,000,000 gives 25, and got beyond total is capped at 100.
                    val pct = if (s.total > 0) (s.got * 100f / s.total).toInt().coerceIn(0, 100) else 0
                    Text(
                        if (s.total > 0) "正在下载 · $pct%" else "正在下载 · 已下 ${mb(s.got)}",
                        color = Ink, fontSize = 14.sp,
                    )
                    Spacer(Modifier.height(12.dp))
                    // 进度条。
                    Box(
                        Modifier.fillMaxWidth().height(5.dp)
                            .clip(RoundedCornerShape(99.dp))
                            .background(LineFaint)
                    ) {
                        // Its width is the pct fraction of the track, so with an unknown total the
                        // bar stays empty and only the byte count changes.
                        Box(
                            Modifier.fillMaxWidth((pct / 100f).coerceIn(0f, 1f)).height(5.dp)
                                .clip(RoundedCornerShape(99.dp))
                                .background(Accent)
                        )
                    }
                    Spacer(Modifier.height(14.dp))
                    Text(
                        if (s.total > 0) "${mb(s.got)} / ${mb(s.total)}"
                        else "已下 ${mb(s.got)}",
                        color = InkFaint, fontSize = 11.sp,
                    )
                    Spacer(Modifier.height(10.dp))
                    Hint("别退出这个页面 —— 切走之后下载会停。")
                }
                is UpdateState.Ready -> {
                    Text("下载完成，可以安装了",
                        color = Ink, fontSize = 16.sp,
                        fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(10.dp))
                    Hint("接下来系统会问一次是否允许安装 —— 允许，然后点「安装」即可。")
                    Spacer(Modifier.height(16.dp))
                    Primary("立即安装") {
                        // Without permission this tap only opens the settings page and shows a
                        // notice, and the user must tap again after granting it.
                        if (!Updater.canInstall(ctx)) {
                            // 还没允许安装未知应用 → 打开设置页。
                            Updater.openUnknownSourcesSettings(ctx)
                            onNotify("先允许「安装未知应用」，回来再点一次")
                        } else {
                            // 在 IO 线程里安装。
                            scope.launch(Dispatchers.IO) { installUpdate(ctx, s, onNotify) }
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    BackupHint()
                    Spacer(Modifier.height(14.dp))
                    Text("装完之后回到这里，版本号会变成 v${s.remote.name}。",
                        color = InkFaint, fontSize = 10.5.sp, lineHeight = 16.sp)
                }
                is UpdateState.Failed -> {
                    Text("检查或下载没成功", color = Ink, fontSize = 15.sp)
                    Spacer(Modifier.height(8.dp))
                    Text(s.reason, color = InkFaint, fontSize = 12.5.sp, lineHeight = 20.sp)
                    Spacer(Modifier.height(16.dp))
                    // onReset runs before onCheck, so the new check starts from whatever state the
                    // reset leaves.
                    Primary("重试") { onReset(); onCheck() }
                    Spacer(Modifier.height(12.dp))
                    // 兜底：给一个用浏览器打开下载站的小字链接。
                    Text("下载不通？用浏览器打开",
                        Modifier.clip(RoundedCornerShape(9.dp))
                            .clickable {
                                // startActivity throws when no app handles ACTION_VIEW; the
                                // failure becomes a notice instead, and NEW_TASK allows starting
                                // from a non-Activity context.
                                runCatching {
                                    ctx.startActivity(
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("https://novel-downloads.example")
                                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    )
                                }.onFailure { onNotify("这台机器上没有能打开的浏览器") }
                            }
                            .padding(horizontal = 4.dp, vertical = 6.dp),
                        color = InkSoft, fontSize = 12.5.sp)
                    Spacer(Modifier.height(4.dp))
                    // The same link is repeated as plain text so it can be copied by hand when no
                    // browser opens it.
                    Text("https://novel-downloads.example", color = InkFaint, fontSize = 10.5.sp)
                }
            }

            Spacer(Modifier.height(30.dp))
        }
    }
}

// ── 小件 ──

@Composable
private fun Hint(text: String) {
    // Shared small grey style for status and instruction lines.
    Text(text, color = InkFaint, fontSize = 12.5.sp, lineHeight = 21.sp)
}

/**
 * Shown under both the download and the install buttons, before any upgrade takes place.
 */
@Composable
private fun BackupHint() {
    Text(
        "升级只替换程序本身，作品、设置和回收站都留在手机上。不过数据结构还有可能调整 —— 重要的稿子建议在「我的 → 数据 → 导出全部作品」里存一份。",
        color = InkFaint, fontSize = 10.5.sp, lineHeight = 16.sp,
    )
}

/**
 * A bordered text button: clip comes before clickable so the ripple follows the rounded corners,
 * and padding after it makes the whole padded area tappable.
 */
@Composable
private fun Primary(text: String, onClick: () -> Unit) {
    Text(
        text,
        Modifier
            .clip(RoundedCornerShape(10.dp))
            .border(1.dp, AccentEdge, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 9.dp),
        color = Accent,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
    )
}

private fun mb(b: Long): String {
    // Zero or negative counts print as "0 MB" rather than a KB value.
    if (b <= 0) return "0 MB"
    return when {
        // Below 1 MiB the value is shown in whole KB, e.g. 512,000 bytes gives "500 KB"; otherwise
        // MB with one decimal, e.g. 3,670,016 gives "3.5 MB".
        b < 1024L * 1024L -> "%.0f KB".format(b / 1024.0)
        else -> "%.1f MB".format(b / 1024.0 / 1024.0)
    }
}
