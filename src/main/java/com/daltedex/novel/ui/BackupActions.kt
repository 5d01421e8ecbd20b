/*
 * Drives backup export and import from Compose by keeping several remembered state holders that
 * the composable body reads on every recomposition. Export runs as a scope pick, then a format
 * pick in ExportDialog, then a system save panel; the bytes are produced only when the panel
 * returns a target, and can then be mailed as an attachment. Import reads the picked file into
 * pendingBytes and hands it to onPrepare on the next recomposition. Encrypted files go through
 * UnlockDialog first, and every path that yields plain text reaches ImportDialog, where merge or
 * replace calls onImport. Launcher callbacks only set state; notices and dialogs are driven from
 * the composition.
 */
package com.daltedex.novel.ui

import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.core.content.FileProvider
import com.daltedex.novel.data.BackupVault
import com.daltedex.novel.data.ExportFormat
import com.daltedex.novel.data.ExportScope
import com.daltedex.novel.data.sanitizeFileName
import com.daltedex.novel.ui.theme.GlassSurface
import com.daltedex.novel.ui.theme.Accent
import com.daltedex.novel.ui.theme.AccentSoft
import com.daltedex.novel.ui.theme.Danger
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.InkFaint
import com.daltedex.novel.ui.theme.InkSoft
import com.daltedex.novel.ui.theme.Line
import com.daltedex.novel.ui.theme.PaperCard
import java.io.File

/** 备份导出/导入的一整套 UI 动作：起系统文件面板、弹导出/解密/导入三个选择框。
 *  内部状态跟着调用方的作用域走。 */
@Composable
fun rememberBackupActions(
    onImport: (text: String, mode: ImportMode) -> ImportOutcome,
    onPreview: (text: String) -> ImportPreview,
    onNotify: (String) -> Unit,
    shelfCount: () -> Int,
    onPrepare: (bytes: ByteArray) -> ImportPrepare,
    onUnlock: (bytes: ByteArray, input: String) -> String?,
    secret: () -> BackupVault.Secret,
    backupEmail: String,
): BackupActions {
    // The context is captured once per composition and is used for the content resolver, cacheDir,
    // the package name and startActivity in the callbacks below.
    val cx = LocalContext.current

    // 导出：暂存"调用方给什么就写什么"——先挑完范围/格式，面板里按 Create 才淌内容
    val pendingWrite = remember { mutableStateOf<(() -> ByteArray)?>(null) }
    // 导出弹框的临时状态（scope 为 null = 在挑范围那屏）；非 null 即弹框开着
    val exporting = remember { mutableStateOf<ExportJob?>(null) }
    // 解好的备份文本——明文备份和解开的加密备份都落到这里，统一弹合并/覆盖选择框
    val pendingImport = remember { mutableStateOf<ImportJob?>(null) }
    // 拿到了加密备份但还没解开：弹密码框（带上密保问题），用户解开才换成 pendingImport 让 UI 弹合并/覆盖选择
    val pendingLocked = remember { mutableStateOf<LockedJob?>(null) }
    // 导出是否顺手发一份到备份邮箱——弹框里的勾选；面板回来写文件时再用，用完清掉，不跨次泄漏
    val exportSendEmail = remember { mutableStateOf(false) }
    // 读文件失败的提示——launcher 回调里只记下文案，重组时再交给 onNotify
    val exportNotice = remember { mutableStateOf<String?>(null) }
    // 选好的备份文件字节——重组时再交给 onPrepare 处理
    val pendingBytes = remember { mutableStateOf<ByteArray?>(null) }

    // 附件名：取文件面板最终落盘的文件名，可能与请求的名字不同；查不到返回 null
    fun queryDisplayName(uri: Uri): String? =
        runCatching {
            // The cursor asks only for DISPLAY_NAME, so column 0 is that name. An empty cursor, a
            // null cursor or any thrown exception all end as null.
            cx.contentResolver.query(
                uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null
            )?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        }.getOrNull()

    // 四个 CreateDocument 回调共用：把 pendingWrite 的内容写进选好的文件；取消时也清掉暂存
    fun writeOut(uri: Uri?) {
        // The pending producer and the mail flag are read and then cleared before anything else.
        // This way a cancelled panel (uri == null) also discards them, and the next export starts
        // with the box unchecked.
        val produce = pendingWrite.value
        val sendMail = exportSendEmail.value
        exportSendEmail.value = false
        pendingWrite.value = null
        // Nothing is written and no notice is shown when the user cancels or when no producer is
        // pending.
        if (uri != null && produce != null) {
            // produce() runs only now, after the user confirmed a target. Failures from building
            // or encrypting the content and from writing it all land in the same onFailure branch.
            runCatching {
                val out = produce()
                cx.contentResolver.openOutputStream(uri)?.use { it.write(out) }
                    ?: error("打不开目标文件")
                // The written bytes are returned so the mail branch reuses exactly what went to
                // disk instead of calling produce() a second time.
                out
            }.fold(
                onSuccess = { out ->
                    onNotify("已导出")
                    // 勾了"发到邮箱"且填了地址 → 把同一份字节另存到 cacheDir 的临时文件，经 FileProvider 作为附件发给邮件 App
                    if (sendMail && backupEmail.isNotBlank()) runCatching {
                        // The name the provider actually stored is preferred, because the panel
                        // may rename the file; a fixed fallback name is used when the query yields
                        // null.
                        val exportName = queryDisplayName(uri) ?: "lezi-backup.json"
                        val dir = File(cx.cacheDir, "backup-export").apply { mkdirs() }
                        // 先清掉上次留下的导出文件，免得堆积
                        dir.listFiles()?.forEach { runCatching { it.delete() } }
                        // Taking File(name).name keeps only the last path segment, so a display
                        // name containing separators cannot place the copy outside the
                        // backup-export folder.
                        val f = File(dir, File(exportName).name)
                        f.writeBytes(out)
                        // The authority must match a FileProvider declared for this package.
                        // getUriForFile throws if the file is outside that provider's configured
                        // paths, and the runCatching turns that into the mail-failure notice.
                        val auth = cx.packageName + ".files"
                        val attachUri = FileProvider.getUriForFile(cx, auth, f)

                        // 附件类型按后缀定
                        val kind = exportName.let {
                            // The MIME type is chosen from the final name's suffix. For example,
                            // "a.md" gives text/plain, "a.json" gives application/json, and an
                            // encrypted "a.lezbak" falls to application/octet-stream.
                            when {
                                it.endsWith(".json") -> "application/json"
                                it.endsWith(".md") || it.endsWith(".txt") -> "text/plain"
                                else -> "application/octet-stream"
                            }
                        }
                        // The attachment travels as a content URI in EXTRA_STREAM. The read-grant
                        // flag lets the receiving mail app open that URI without any storage
                        // permission of its own.
                        val intent = Intent(Intent.ACTION_SEND).apply {
                            type = kind
                            putExtra(Intent.EXTRA_EMAIL, arrayOf(backupEmail))
                            putExtra(Intent.EXTRA_SUBJECT, "乐子小说备份 · $exportName")
                            putExtra(Intent.EXTRA_TEXT, "这是一份乐子小说的备份文件（$exportName）。\n导入路径：我的 → 数据 → 导入备份。")
                            putExtra(Intent.EXTRA_STREAM, attachUri)
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        // 没有能接收的 App 时直接提示，不弹空的选择器
                        if (intent.resolveActivity(cx.packageManager) != null) {
                            // A chooser is always shown, so the user picks the mail app even when
                            // one is set as the default.
                            cx.startActivity(Intent.createChooser(intent, "把备份发到 $backupEmail"))
                        } else onNotify("备份已保存；这台设备没装邮件 App，邮件没发出")
                    }.onFailure { onNotify("备份已保存；打开邮件失败：${it.message}") }
                },
                onFailure = { onNotify("导出失败：${it.message}") }
            )
        }
    }

    // 各格式各用一个 CreateDocument，MIME 跟着格式走
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(ExportFormat.JSON.mime)
    ) { uri -> writeOut(uri) }

    // JSON / MD / TXT / 加密备份各自的 CreateDocument 回调——writeOut 共用，它看 pendingWrite 在导出哪份东西
    val exportMdLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(ExportFormat.MARKDOWN.mime)
    ) { uri -> writeOut(uri) }
    // The MIME type of a CreateDocument contract is fixed when it is registered, so each output
    // type needs its own launcher; all of them funnel into writeOut.
    val exportTxtLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(ExportFormat.TEXT.mime)
    ) { uri -> writeOut(uri) }
    // Encrypted backups are registered as generic binary because the custom suffix has no standard
    // MIME type.
    val exportEncLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri -> writeOut(uri) }

    // 选备份文件：读出字节留给重组时处理，读不出就记一条提示
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) {
            // The whole file is read into memory. A null stream from the resolver and any read
            // exception both leave bytes as null.
            val bytes = runCatching {
                cx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            }.getOrNull()
            if (bytes == null) exportNotice.value = "读取失败：文件打不开"
            else pendingBytes.value = bytes
        }
    }

    // launcher 回调里只记下文案，重组时再交给 onNotify
    exportNotice.value?.let { onNotify(it); exportNotice.value = null }

    // The bytes are cleared before onPrepare runs, so a later recomposition cannot prepare the
    // same file twice. The when then routes the result to a notice, the unlock dialog or a
    // preview.
    pendingBytes.value?.let { bytes ->
        pendingBytes.value = null
        // 准备（探加密信封）——明文/未加密备份直落预览，加密信封回 Locked 弹密码框
        when (val prepared = onPrepare(bytes)) {
            is ImportPrepare.Failed -> onNotify("导入失败：${prepared.reason}")
            is ImportPrepare.Locked -> pendingLocked.value = LockedJob(bytes, prepared.question)
            is ImportPrepare.Plain -> {
                // Plain text is previewed before anything is imported; only a preview with ok set
                // opens the merge/replace dialog.
                val preview = onPreview(prepared.text)
                if (!preview.ok) onNotify("导入失败：${preview.reason}")
                else pendingImport.value = ImportJob(prepared.text, preview)
            }
        }
    }

    // 解密框：用户填答案或备份密码后调 onUnlock 解信封——密码对 返 JSON 继续走 preview，错答案 返 null 就给"再试"不闭
    pendingLocked.value?.let { jb ->
        UnlockDialog(
            question = jb.question,
            error = jb.error,
            onSubmit = { input ->
                val json = onUnlock(jb.bytes, input)
                if (json == null) pendingLocked.value = jb.copy(error = "答案或密码不对，再试一次")
                else {
                    // The locked state is cleared before previewing, so the unlock dialog closes
                    // whether the preview then succeeds or fails. A wrong answer instead replaces
                    // the job with a copy carrying the error, which keeps the dialog open.
                    pendingLocked.value = null
                    val preview = onPreview(json)
                    if (!preview.ok) onNotify("导入失败：${preview.reason}")
                    else pendingImport.value = ImportJob(json, preview)
                }
            },
            onDismiss = { pendingLocked.value = null },
        )
    }

    // 导入选择框——合并/覆盖两档；覆盖时现有作品进回收站。
    pendingImport.value?.let { job ->
        val p = job.preview
        // The shelf count is read on each recomposition, so the dialog text reflects the shelf as
        // it is while the dialog is open.
        val current = shelfCount()
        // Each button clears pendingImport before calling onImport, so the dialog closes even if
        // the import fails.
        ImportDialog(
            preview = p, current = current,
            onMerge = {
                pendingImport.value = null
                when (val outcome = onImport(job.text, ImportMode.MERGE)) {
                    is ImportOutcome.Ok -> {
                        // The message follows outcome.replaced rather than the button pressed. For
                        // example, bookCount 3, replaced false and skippedLib 2 gives the merged-3
                        // text followed by the note about 2 items left out; with skippedLib 0 that
                        // note is omitted.
                        val line = buildString {
                            append(if (outcome.replaced) "已覆盖导入 ${outcome.bookCount} 部（原来的作品在回收站）" else "已合并导入 ${outcome.bookCount} 部")
                            if (outcome.skippedLib > 0) append("；${outcome.skippedLib} 件图片/书没带过来（文件不在备份里）")
                        }
                        onNotify(line)
                    }
                    is ImportOutcome.Failed -> onNotify("导入失败：${outcome.reason}")
                }
            },
            onReplace = {
                pendingImport.value = null
                when (val outcome = onImport(job.text, ImportMode.REPLACE)) {
                    is ImportOutcome.Ok -> {
                        // Same message assembly as in onMerge, again keyed on outcome.replaced.
                        val line = buildString {
                            append(if (outcome.replaced) "已覆盖导入 ${outcome.bookCount} 部（原来的作品在回收站）" else "已合并导入 ${outcome.bookCount} 部")
                            if (outcome.skippedLib > 0) append("；${outcome.skippedLib} 件图片/书没带过来（文件不在备份里）")
                        }
                        onNotify(line)
                    }
                    is ImportOutcome.Failed -> onNotify("导入失败：${outcome.reason}")
                }
            },
            onCancel = { pendingImport.value = null }
        )
    }

    // 两步导出框——第一屏（scope == null）挑范围，第二屏挑格式，只列出该范围能出的格式。
    // 第二步多一个"保存后发送到我的邮箱"勾选——填了备份邮箱才显，没填给一句引导。
    exporting.value?.let { job ->
        ExportDialog(
            job = job,
            email = backupEmail,
            checked = exportSendEmail.value,
            onToggleEmail = { exportSendEmail.value = it },
            onPickScope = { scope -> exporting.value = job.copy(scope = scope) },
            onBackToScope = { exporting.value = job.copy(scope = null) },
            onPickFormat = { fmt ->
                val scope = job.scope ?: return@ExportDialog
                exporting.value = null
                // 备份开了加密 → JSON 走加密信封写入，后缀换成 lezbak
                val sec = secret()
                val encrypt = fmt == ExportFormat.JSON && sec.enabled
                // 面板里按下保存后才生成内容
                pendingWrite.value = {
                    val text = job.request.build(scope, fmt)
                    if (encrypt) BackupVault.encrypt(text, sec)
                    else text.toByteArray(Charsets.UTF_8)
                }
                val suffix = if (job.request.scopes.size > 1) "-${scope.fileTag}" else ""
                val safeBase = sanitizeFileName(job.request.baseName)
                val encSuffix = if (encrypt) "lezbak" else fmt.ext
                val fileName = "$safeBase$suffix.$encSuffix"
                when {
                    // The launcher follows the format and the encryption flag, which is read from
                    // secret() at pick time. For example, baseName "Book", more than one scope
                    // with fileTag T and MARKDOWN gives "Book-T.md"; JSON with encryption enabled
                    // gives "Book-T.lezbak" through the binary launcher. With a single scope no
                    // tag is added, e.g. "Book.json".
                    fmt == ExportFormat.JSON && encrypt -> exportEncLauncher.launch(fileName)
                    // This is plain JSON, taken when encryption is off in the secret read just
                    // above.
                    fmt == ExportFormat.JSON -> exportLauncher.launch(fileName)
                    // MARKDOWN has its own launcher; every other format, including TEXT, falls to
                    // the text launcher.
                    fmt == ExportFormat.MARKDOWN -> exportMdLauncher.launch(fileName)
                    else -> exportTxtLauncher.launch(fileName)
                }
            },
            onDismiss = { exporting.value = null }
        )
    }

    // singleOrNull preselects the scope only when the request has exactly one, so the dialog opens
    // on the format step. With zero scopes or several, the scope is null and the dialog opens on
    // the scope step.
    return BackupActions(
        onExport = { request -> exporting.value = ExportJob(request, request.scopes.singleOrNull()) },
        onImport = {
            // 多列几种 MIME，加 */* 兜底，加密备份这类非标准后缀也能选到
            importLauncher.launch(
                arrayOf("application/json", "application/octet-stream", "text/plain", "*/*")
            )
        },
    )
}

/** rememberBackupActions 交给调用方的两个动作：export 起两步导出框，import 起系统文件面板选备份。 */
class BackupActions(
    private val onExport: (ExportRequest) -> Unit,
    private val onImport: () -> Unit,
) {
    /**
     * This only sets the exporting state inside rememberBackupActions; the dialog appears on the
     * next recomposition of that composable.
     */
    fun export(request: ExportRequest) = onExport(request)
    /**
     * Opens the system document picker with several MIME types plus a catch-all. The result comes
     * back through importLauncher, not through this call's return value.
     */
    fun import() = onImport()
}

/** 解开加密备份——有密保问题就先显示问题、填答案，没有就填备份密码；提交/取消。 */
@Composable
private fun UnlockDialog(
    question: String?,
    error: String?,
    onSubmit: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The typed text is remembered at this call site, so after a wrong attempt the dialog stays
    // composed and keeps the text while the error line appears.
    val input = remember { mutableStateOf("") }
    // The confirm button is disabled for blank input, and the click handler checks again. The
    // input goes to onSubmit exactly as typed, without trimming.
    AppDialog(
        onDismiss = onDismiss,
        title = { Text("这个备份需要解开才能导入") },
        confirmButton = {
            TextButton(
                enabled = input.value.isNotBlank(),
                onClick = { if (input.value.isNotBlank()) onSubmit(input.value) }
            ) { Text("解开", color = Accent) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消", color = Ink) } },
        body = {
            Column {
                // 有问题时先显示问题，输入框提示也跟着改
                if (!question.isNullOrBlank()) {
                    // A blank or null question counts as password mode: the question line is
                    // hidden and the placeholder asks for the backup password instead of an
                    // answer.
                    Text("你的问题：$question", fontSize = 12.5.sp, color = Ink)
                    Spacer(Modifier.height(8.dp))
                }
                OutlinedTextField(
                    value = input.value,
                    onValueChange = { input.value = it },
                    singleLine = true,
                    textStyle = TextStyle(
                        fontSize = 14.sp, color = Ink
                    ),
                    placeholder = {
                        Text(
                            if (!question.isNullOrBlank()) "你的答案" else "备份密码",
                            fontSize = 13.sp, color = InkFaint
                        )
                    }
                )
                // The error comes from LockedJob.error; it is null on the first attempt and set
                // after each failed unlock.
                if (error != null) {
                    Spacer(Modifier.height(6.dp))
                    Text(error, fontSize = 11.5.sp, color = Danger)
                }
            }
        },
    )
}

/** 导入选择框——合并/覆盖两档同级选项，各配一句说明。 */
@Composable
private fun ImportDialog(
    preview: ImportPreview,
    current: Int,
    onMerge: () -> Unit,
    onReplace: () -> Unit,
    onCancel: () -> Unit,
) {
    // A dismiss outside the dialog, such as a back press, routes to onCancel, which drops the
    // pending import just like the cancel row.
    Dialog(onDismissRequest = onCancel) {
        GlassSurface(shape = RoundedCornerShape(18.dp), color = PaperCard) {
            Column(modifier = Modifier.padding(20.dp)) {
                Text("导入备份", fontSize = 17.sp, fontWeight = FontWeight.Medium, color = Ink)
                Spacer(Modifier.height(4.dp))
                // The item count is appended only when positive. For example, books 5 and lib 0
                // show just the five works.
                Text(
                    "这份文件里有 ${preview.books} 部作品" + (if (preview.lib > 0) " · ${preview.lib} 件资料" else ""),
                    fontSize = 11.5.sp, color = InkFaint,
                )
                Spacer(Modifier.height(12.dp))

                // 现在有几部——合并/覆盖两档选择里的参照
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(AccentSoft)
                        .padding(horizontal = 11.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // An empty shelf gets its own wording, since "0 works" would read oddly next
                    // to the two options.
                    Text(
                        if (current == 0) "书架现在是空的" else "书架现在有 $current 部",
                        fontSize = 12.sp, color = Ink, modifier = Modifier.weight(1f)
                    )
                    // The badge is shown only when the backup carries no items, reinforcing the
                    // header line above.
                    if (preview.lib == 0) {
                        Text("不含资料", fontSize = 10.5.sp, color = InkFaint)
                    }
                }
                Spacer(Modifier.height(12.dp))

                // The whole if/else is the right operand of +, so exactly one of the two clauses
                // is appended to the first sentence depending on whether the shelf is empty.
                ImportOption(
                    title = "合并导入",
                    hint = "备份里的 ${preview.books} 部作为新副本追加；" +
                        if (current == 0) "书架本来是空的，等于全部装进来。"
                        else "现有 $current 部一部不动。",
                    tone = Ink,
                    onClick = onMerge,
                )
                // The replace option is tinted with Danger, and its hint says existing works go to
                // the recycle bin; when the shelf is empty it says both choices give the same
                // result.
                ImportOption(
                    title = "覆盖导入",
                    hint = "书架换成备份里的 ${preview.books} 部；" +
                        if (current == 0) "书架本来是空的，两种选法结果一样。"
                        else "现有 $current 部先进回收站（可捞回，不会直接删掉）。",
                    tone = Danger,
                    onClick = onReplace,
                )
                Spacer(Modifier.height(4.dp))
                // A one-pixel divider separates the options from the cancel row.
                Box(Modifier.fillMaxWidth().height(1.dp).background(Line))
                Text(
                    "取消", modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .clickable(onClick = onCancel)
                        .padding(vertical = 11.dp),
                    fontSize = 14.sp, color = InkSoft, textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * Draws one tappable import choice: a title in the given tone above a faint hint, with the whole
 * column acting as the click target.
 */
@Composable
private fun ImportOption(title: String, hint: String, tone: Color, onClick: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp)
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 11.dp)
    ) {
        Text(title, fontSize = 14.sp, fontWeight = FontWeight.Medium, color = tone)
        Spacer(Modifier.height(3.dp))
        Text(hint, fontSize = 11.5.sp, color = InkFaint, lineHeight = 16.sp)
    }
}
/** 两步导出框：scope == null 时挑范围，非 null 时挑格式，只列该范围能出的格式。
 *  范围只有一档时直接从挑格式开始。
 *  第二步带"保存后发送到我的邮箱"勾选，填了备份邮箱才显示。 */
@Composable
private fun ExportDialog(
    job: ExportJob,
    email: String,
    checked: Boolean,
    onToggleEmail: (Boolean) -> Unit,
    onPickScope: (ExportScope) -> Unit,
    onBackToScope: () -> Unit,
    onPickFormat: (ExportFormat) -> Unit,
    onDismiss: () -> Unit,
) {
    // Dismissing the dialog clears the exporting state in the caller. The email checkbox state is
    // owned by the caller and is not reset here; writeOut clears it after the save panel returns.
    Dialog(onDismissRequest = onDismiss) {
        GlassSurface(shape = RoundedCornerShape(18.dp), color = PaperCard) {
            Column(modifier = Modifier.padding(20.dp)) {
                Text("导出「${job.request.baseName}」", fontSize = 17.sp, fontWeight = FontWeight.Medium, color = Ink)
                Spacer(Modifier.height(4.dp))
                val scope = job.scope
                // multi decides both the step numbering and whether a way back to the scope step
                // exists. With a single scope there is no first step to return to.
                val multi = job.request.scopes.size > 1
                Text(
                    when {
                        // A null scope always means the scope step, whatever the number of scopes.
                        scope == null -> "第 1 步 · 拿走什么"
                        multi -> "第 2 步 · 用什么格式"
                        else -> "用什么格式"
                    },
                    fontSize = 11.5.sp, color = InkFaint
                )
                // 第二步显示选中的范围，可返回改选（仅多档时显示）
                if (scope != null && multi) {
                    // The selected scope row with its re-pick link appears only on the format step
                    // of a multi-scope request.
                    Spacer(Modifier.height(12.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(AccentSoft)
                            .padding(horizontal = 11.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(scope.label, fontSize = 12.sp, color = Ink, modifier = Modifier.weight(1f))
                        Text("重选",
                            modifier = Modifier.clip(RoundedCornerShape(6.dp))
                                .clickable(onClick = onBackToScope)
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                            fontSize = 11.5.sp, color = InkSoft
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))

                // The scope step lists every scope in request order; picking one copies the job
                // with that scope, which moves the dialog to the format step.
                if (scope == null) {
                    job.request.scopes.forEach { s ->
                        ExportOption(title = s.label, hint = s.hint, onClick = { onPickScope(s) })
                    }
                } else {
                    // Only formats whose scopes contain the chosen scope are offered. If none
                    // match, the step shows just the email row and the cancel row.
                    val choices = ExportFormat.entries.filter { scope in it.scopes }
                    choices.forEach { fmt ->
                        ExportOption(title = fmt.label, hint = fmt.hint, onClick = { onPickFormat(fmt) })
                    }
                    // 格式选项下面：没填邮箱给一句引导，填了给发送勾选
                    if (email.isBlank()) {
                        // With no backup email set, a hint replaces the checkbox, so the send
                        // option cannot be turned on.
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "在「我的 → 数据 → 备份邮箱」填好邮箱后，这里会出现「保存后发送到邮箱」。",
                            fontSize = 11.sp, color = InkFaint, lineHeight = 16.sp,
                            modifier = Modifier.padding(horizontal = 10.dp)
                        )
                    } else {
                        Spacer(Modifier.height(4.dp))
                        // The whole row toggles the flag, so tapping the label works as well as
                        // tapping the box.
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .clickable { onToggleEmail(!checked) }
                                .padding(horizontal = 10.dp, vertical = 9.dp),
                        ) {
                            // The checkbox is hand-drawn: a filled Accent square with a tick when
                            // checked, and an outlined square otherwise.
                            Box(
                                modifier = Modifier.size(17.dp)
                                    .clip(RoundedCornerShape(5.dp))
                                    .then(
                                        if (checked) Modifier.background(Accent)
                                        else Modifier.border(1.dp, Line, RoundedCornerShape(5.dp))
                                    ),
                                contentAlignment = Alignment.Center,
                            ) { if (checked) Text("✓", fontSize = 11.sp, color = Color.White) }
                            Spacer(Modifier.width(9.dp))
                            Text("保存后发送到我的邮箱", fontSize = 12.5.sp, color = Ink)
                            Spacer(Modifier.weight(1f))
                            // The address is limited to one line so a long email does not push the
                            // row taller.
                            Text(email, fontSize = 10.5.sp, color = InkFaint, maxLines = 1)
                        }
                    }
                }
                Spacer(Modifier.height(4.dp))
                Box(Modifier.fillMaxWidth().height(1.dp).background(Line))
                Text(
                    "取消", modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .clickable(onClick = onDismiss)
                        .padding(vertical = 11.dp),
                    fontSize = 14.sp, color = InkSoft, textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * Draws one tappable export choice, laid out like ImportOption but always in Ink.
 */
@Composable
private fun ExportOption(title: String, hint: String, onClick: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp)
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 11.dp)
    ) {
        Text(title, fontSize = 14.sp, fontWeight = FontWeight.Medium, color = Ink)
        Spacer(Modifier.height(3.dp))
        Text(hint, fontSize = 11.5.sp, color = InkFaint, lineHeight = 16.sp)
    }
}

/** 待导入的备份——text 已是解好的明文，preview 是它的预览结果。 */
private data class ImportJob(val text: String, val preview: ImportPreview)

/** 拿到了加密备份但缺答案 / 备份密码——question 为 null 即密码模式，error 是上次解开失败的提示；
 *  用户解开才换成 ImportJob 往导入选择框走。 */
private data class LockedJob(val bytes: ByteArray, val question: String?, val error: String? = null) {
    /**
     * Array fields use reference equality in a generated data class, so content equality is
     * spelled out here. This lets structural comparisons of the state value treat two jobs with
     * the same bytes, question and error as equal.
     */
    override fun equals(other: Any?) = other is LockedJob && bytes.contentEquals(other.bytes) && question == other.question && error == other.error
    /**
     * The hash combines the array's content hash with the question and error hashes, and a null
     * field contributes 0, so it stays consistent with the equals above.
     */
    override fun hashCode() = bytes.contentHashCode() * 31 + (question?.hashCode() ?: 0) * 7 + (error?.hashCode() ?: 0)
}

/** 两步导出的临时态——scope == null 时在第一屏挑范围，非 null 时在第二屏挑格式；
 *  范围只有一档时直接带上它。 */
private data class ExportJob(val request: ExportRequest, val scope: ExportScope?)

private val unlockBackupLabel: (@Composable () -> Unit) = { Text("解锁备份") }

private val unlockImportLabel: (@Composable RowScope.() -> Unit) = { Text("解锁导入") }

/** 取消按钮文案. */
private val backupCancelLabel: (@Composable RowScope.() -> Unit) = { Text("取消") }
