/*
 * Draws the settings page as one scrolling column of cards (appearance, body text, writing, data,
 * about) and keeps no preferences of its own. Each chip or row builds a changed copy of the
 * incoming AppearancePrefs or ReadingPrefs and passes it to onSetAppearance or onSetPrefs, so a
 * choice only shows as selected once the caller hands the new value back in. A backdrop image goes
 * through the system content picker, then ImageStore.import off the main thread, and only the name
 * it returns is recorded. The backup-email dialog is the one piece of local state. Export, import,
 * backup secret, update, changelog and debug all go straight to caller callbacks.
 */
package com.daltedex.novel.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.data.AccentPick
import com.daltedex.novel.data.AppearancePrefs
import com.daltedex.novel.data.BackdropBlurSteps
import com.daltedex.novel.data.BackdropFeatherSteps
import com.daltedex.novel.data.BackupVault
import com.daltedex.novel.data.BodyFont
import com.daltedex.novel.data.ExportFormat
import com.daltedex.novel.data.ExportScope
import com.daltedex.novel.data.GlassAlphaSteps
import com.daltedex.novel.data.ImageStore
import com.daltedex.novel.data.LayoutMode
import com.daltedex.novel.data.LineSpacing
import com.daltedex.novel.data.ReaderScale
import com.daltedex.novel.data.ReadingPrefs
import com.daltedex.novel.data.SurfacePick
import com.daltedex.novel.data.ThemeMode
import com.daltedex.novel.ui.theme.InkFaint
import com.daltedex.novel.ui.theme.PaperSink
import com.daltedex.novel.ui.theme.accentPreview
import com.daltedex.novel.ui.theme.pageBackground
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 每日字数目标的四档。 */
private val DailyTargetSteps = listOf(1000, 2000, 3000, 5000)

/**
 * 设置页：外观 · 正文 · 写作 · 数据 · 关于。
 *
 * 外观里的「玻璃」材质只给初创会员：[canUseGlass] 为 false 时那一档带锁，点了只提示不生效
 * （VM 的 setAppearance 也会把它退回纯色）。
 */
@Composable
fun SettingsScreen(
    appearance: AppearancePrefs,
    prefs: ReadingPrefs,
    canUseGlass: Boolean,
    backupSecret: BackupVault.Secret,
    backupEmail: String,
    versionName: String,
    hasUpdate: Boolean,
    onBack: () -> Unit,
    onSetAppearance: (AppearancePrefs) -> Unit,
    onSetPrefs: (ReadingPrefs) -> Unit,
    exportAll: (ExportScope, ExportFormat) -> String,
    onExport: (ExportRequest) -> Unit,
    onImport: () -> Unit,
    onOpenBackupSecret: () -> Unit,
    onSaveBackupEmail: (String) -> Unit,
    onOpenUpdate: () -> Unit,
    onOpenChangelog: () -> Unit,
    onOpenDebug: () -> Unit,
    onNotify: (String) -> Unit,
) {
    // The scope belongs to this composable, so an image import still running when the page leaves
    // composition is cancelled and its result never reaches onSetAppearance.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Plain remember, not rememberSaveable, so an open email dialog is closed again after the
    // activity is recreated.
    var editEmail by remember { mutableStateOf(false) }

    // 背景图：读进应用私有目录再记下文件名；换掉时 setAppearance 会删旧图。
    val backdropPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) scope.launch {
            // The import runs on the IO dispatcher because it reads the picked content. A null
            // name means the image could not be read; only a notice is shown and the current
            // backdrop stays as it is.
            val name = withContext(Dispatchers.IO) { ImageStore.import(ctx, uri, "backdrop") }
            if (name == null) onNotify("这张图读不出来 —— 换一张试试")
            else onSetAppearance(appearance.copy(backdropUri = name))
        }
    }

    // widthIn comes before fillMaxSize, so on a wide screen the page fills only up to
    // ReadableWidth. pageBackground sits before statusBarsPadding, so whatever it draws also spans
    // the status-bar strip.
    Column(
        Modifier
            .widthIn(max = ReadableWidth)
            .fillMaxSize()
            .then(pageBackground(PaperSink))
            .statusBarsPadding(),
    ) {
        SettingsTopBar(onBack, "设置")
        // weight(1f) limits the scroll area to the height left below the top bar, so the bar stays
        // put while the cards scroll under it.
        Column(
            Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(bottom = 40.dp),
        ) {
            // ① 外观
            GroupTitle("外观", top = 8.dp)
            // Every control in these cards follows one pattern. A chip is selected when the stored
            // field equals its value, and a tap sends a copy of the prefs with only that field
            // changed.
            CardBlock {
                SettingLine("主题") {
                    ThemeMode.entries.forEach { m ->
                        ChoiceChip(m.label, appearance.mode == m) { onSetAppearance(appearance.copy(mode = m)) }
                    }
                }
                CardPad {
                    Text("强调色 · ${appearance.accent.label}", color = InkFaint, fontSize = 12.sp)
                    Spacer(Modifier.height(10.dp))
                    // ColorDots gets one (label, preview colour) pair per accent and the index of
                    // the current one. The index it reports back is looked up in
                    // AccentPick.entries again, so tapping the third dot gives i = 2 and selects
                    // entries[2]; both lists must stay in entries order.
                    ColorDots(
                        AccentPick.entries.map { it.label to accentPreview(it) },
                        AccentPick.entries.indexOf(appearance.accent),
                    ) { i -> onSetAppearance(appearance.copy(accent = AccentPick.entries[i])) }
                }
                CardDivider()
                // canUseGlass and onNotify are handed down so the surface line can show glass
                // locked and explain a tap on it.
                InkAndSurfaceLines(appearance, canUseGlass, onSetAppearance, onNotify)
                // 玻璃的透明度四档，只在用着玻璃时出现。
                if (appearance.surface == SurfacePick.GLASS) {
                    // GlassAlphaSteps is read as (label, value) pairs. A chip lights only when
                    // glassAlpha equals its value exactly, so a stored alpha between two steps
                    // leaves every chip unselected.
                    SettingLine("透明度") {
                        GlassAlphaSteps.forEach { (label, v) ->
                            ChoiceChip(label, appearance.glassAlpha == v) { onSetAppearance(appearance.copy(glassAlpha = v)) }
                        }
                    }
                }
                SettingLine("布局") {
                    LayoutMode.entries.forEach { m ->
                        ChoiceChip(m.label, appearance.layout == m) { onSetAppearance(appearance.copy(layout = m)) }
                    }
                }
                // With no backdrop this row ends the card (last = true). Once an image is set, the
                // blur, feather and remove rows follow, and the remove row closes the card
                // instead.
                SetRow(
                    "背景图",
                    value = if (appearance.backdropUri.isBlank()) "选一张" else "换一张",
                    last = appearance.backdropUri.isBlank(),
                    onClick = { backdropPicker.launch("image/*") },
                )
                if (appearance.backdropUri.isNotBlank()) {
                    SettingLine("模糊") {
                        BackdropBlurSteps.forEach { (label, v) ->
                            ChoiceChip(label, appearance.backdropBlur == v) { onSetAppearance(appearance.copy(backdropBlur = v)) }
                        }
                    }
                    SettingLine("羽化") {
                        BackdropFeatherSteps.forEach { (label, v) ->
                            ChoiceChip(label, appearance.backdropFeather == v) { onSetAppearance(appearance.copy(backdropFeather = v)) }
                        }
                    }
                    // Clearing writes a blank name; the isBlank checks above then treat the page
                    // as having no backdrop and hide the blur and feather rows.
                    SetRow("去掉背景图", value = "", showChev = false, last = true, onClick = {
                        onSetAppearance(appearance.copy(backdropUri = ""))
                    })
                }
            }
            // The note opens with the hint of the layout currently chosen, so its first sentence
            // changes with the layout chips.
            CardNote("${appearance.layout.hint}。玻璃材质是初创会员专属；其余配色与纸张都不设门槛。")

            // ② 正文
            GroupTitle("正文")
            CardBlock {
                SettingLine("字体") {
                    BodyFont.entries.forEach { f ->
                        ChoiceChip(f.label, prefs.font == f) { onSetPrefs(prefs.copy(font = f)) }
                    }
                }
                SettingLine("字号") {
                    ReaderScale.entries.forEach { s ->
                        ChoiceChip(s.label, prefs.scale == s) { onSetPrefs(prefs.copy(scale = s)) }
                    }
                }
                SettingLine("行距", last = true) {
                    LineSpacing.entries.forEach { s ->
                        ChoiceChip(s.label, prefs.spacing == s) { onSetPrefs(prefs.copy(spacing = s)) }
                    }
                }
            }

            // ③ 写作
            GroupTitle("写作")
            CardBlock {
                SettingLine("每日目标") {
                    // Only these four targets can be picked here. A dailyTarget stored with any
                    // other value shows no chip as selected.
                    DailyTargetSteps.forEach { t ->
                        ChoiceChip("$t", prefs.dailyTarget == t) { onSetPrefs(prefs.copy(dailyTarget = t)) }
                    }
                }
                SettingLine("专注模式") {
                    // Two chips stand for one Boolean, so exactly one of them is always selected,
                    // and each writes a fixed value rather than toggling.
                    ChoiceChip("开", prefs.focusMode) { onSetPrefs(prefs.copy(focusMode = true)) }
                    ChoiceChip("关", !prefs.focusMode) { onSetPrefs(prefs.copy(focusMode = false)) }
                }
                SettingLine("光标跟随", last = true) {
                    ChoiceChip("开", prefs.typewriter) { onSetPrefs(prefs.copy(typewriter = true)) }
                    ChoiceChip("关", !prefs.typewriter) { onSetPrefs(prefs.copy(typewriter = false)) }
                }
            }
            CardNote("专注模式：只有正在写的那段是实的，其余变淡。光标跟随：正在写的那一行始终停在屏幕三分之一处。")

            // ④ 数据
            GroupTitle("数据")
            CardBlock {
                SetRow(
                    "导出全部作品",
                    value = "JSON / Markdown / 纯文本",
                    icon = "folder",
                    onClick = { onExport(ExportRequest("乐子小说-全部作品", ExportScope.entries, exportAll)) },
                )
                SetRow("导入备份", value = "合并或覆盖", icon = "doc", onClick = onImport)
                SetRow(
                    "备份加密",
                    value = when (backupSecret.mode) {
                        BackupVault.Mode.NONE -> "不加密"
                        BackupVault.Mode.QA -> "问题 + 答案"
                        BackupVault.Mode.PASSWORD -> "自定义密码"
                    },
                    icon = "tag",
                    onClick = onOpenBackupSecret,
                )
                SetRow(
                    "备份邮箱",
                    value = backupEmail.ifBlank { "没填" },
                    icon = "send",
                    last = true,
                    onClick = { editEmail = true },
                )
            }
            CardNote("填好备份邮箱后，导出时能顺手发一份到邮箱。作品和资料库都只在本机。")

            // ⑤ 关于
            GroupTitle("关于")
            CardBlock {
                SetRow(
                    "版本",
                    value = if (hasUpdate) "有新版本可更新" else "v$versionName",
                    icon = "spark",
                    valueAccent = hasUpdate,
                    onClick = onOpenUpdate,
                )
                SetRow("版本记录", value = "", icon = "list", onClick = onOpenChangelog)
                SetRow("调试信息", value = "通道与调用记录", icon = "gear", last = true, onClick = onOpenDebug)
            }
        }
    }

    // The dialog sits outside the page Column, so it is not part of the scrolling content.
    if (editEmail) {
        // draft is remembered inside the if. It leaves composition when the dialog closes, so each
        // opening starts again from the current backupEmail.
        var draft by remember { mutableStateOf(backupEmail) }
        // Save trims the draft first. "  " becomes empty and clears the address; "me.mail" has no
        // '@', so only a notice shows and the dialog stays open; "me@mail" is saved and the dialog
        // closes.
        AppDialog(
            onDismiss = { editEmail = false },
            confirmButton = {
                TextButton(onClick = {
                    val e = draft.trim()
                    // An empty address clears it; anything else must at least look like one.
                    if (e.isNotEmpty() && !e.contains('@')) onNotify("邮箱地址好像不对")
                    else { onSaveBackupEmail(e); editEmail = false; onNotify(if (e.isEmpty()) "备份邮箱已清空" else "备份邮箱已保存") }
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { editEmail = false }) { Text("取消") } },
            title = { Text("备份邮箱") },
            body = {
                Column {
                    OutlinedTextField(
                        value = draft,
                        onValueChange = { draft = it.replace("\n", "") },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("name@example.com") },
                        singleLine = true,
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "只用来在导出时打开邮件 App、把备份当附件带上。留空就不发。",
                        color = InkFaint, fontSize = 11.sp, lineHeight = 17.sp,
                    )
                }
            },
        )
    }
}
