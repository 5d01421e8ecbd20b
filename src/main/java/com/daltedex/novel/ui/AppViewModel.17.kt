package com.daltedex.novel.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.daltedex.novel.data.AccentPick
import com.daltedex.novel.data.AppearancePrefs
import com.daltedex.novel.data.Backup
import com.daltedex.novel.data.BackupSettings
import com.daltedex.novel.data.BodyFont
import com.daltedex.novel.data.Book
import com.daltedex.novel.data.EditorMargin
import com.daltedex.novel.data.EditorPaper
import com.daltedex.novel.data.EditorStyle
import com.daltedex.novel.data.ExportFormat
import com.daltedex.novel.data.InkPick
import com.daltedex.novel.data.LayoutMode
import com.daltedex.novel.data.LibItem
import com.daltedex.novel.data.LibKind
import com.daltedex.novel.data.LibStore
import com.daltedex.novel.data.LineSpacing
import com.daltedex.novel.data.ReaderScale
import com.daltedex.novel.data.ReadingPrefs
import com.daltedex.novel.data.SnapshotStore
import com.daltedex.novel.data.SurfacePick
import com.daltedex.novel.data.TextKey
import com.daltedex.novel.data.ThemeMode
import com.daltedex.novel.data.UsageDay
import com.daltedex.novel.data.ai.agent.BookEditor
import com.daltedex.novel.data.ensureOutline
import com.daltedex.novel.data.itemMarkdown
import com.daltedex.novel.data.itemPlainText
import com.daltedex.novel.data.legacyAgentId
import com.daltedex.novel.data.upgraded
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private companion object

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    private val _books = MutableStateFlow<List<Book>>(emptyList())
    val books: StateFlow<List<Book>> = _books

    private val _lib = MutableStateFlow<List<LibItem>>(emptyList())
    /** 小说铺条目（笔记 / 图片 / 文档）。 */
    val lib: StateFlow<List<LibItem>> = _lib

    private val _usageDays = MutableStateFlow<List<UsageDay>>(emptyList())   // 用量日账
    private val _prefs = MutableStateFlow(ReadingPrefs())

    /** 外观偏好：主题、配色、编辑器纸面与背景。 */
    private val _appearance = MutableStateFlow(AppearancePrefs())

    /** exportItem：把单条导出成 Markdown / 纯文本；JSON 返回 null。 */
    fun exportItem(bookId: String, key: TextKey, fmt: ExportFormat): String? {
        val b = _books.value.find { it.id == bookId } ?: return null
        return when (fmt) {
            // A missing book also yields null, as does the JSON format.
            ExportFormat.JSON     -> null // 单条不出 JSON
            ExportFormat.MARKDOWN -> itemMarkdown(b, key)
            ExportFormat.TEXT     -> itemPlainText(b, key)
        }
    }

    /** previewImport：读备份文件、版本闸、报「N 部作品」――不改任何数据（供确认弹窗用）。 */
    fun previewImport(text: String): ImportPreview = runCatching {
        val b = json.decodeFromString<Backup>(text)
        when {
            // Only versions newer than 17 are rejected. v17 and older backups pass and are
            // upgraded per book below.
            b.v > 17 -> ImportPreview(false, "这份备份是 v${b.v} 导出的，比当前版本（v17）新，读不了")
            b.books.isEmpty() -> ImportPreview(false, "这份备份里一部作品都没有")
            else -> ImportPreview(true, bookCount = b.books.size, libCount = b.lib.size)
        }
    }.getOrElse { ImportPreview(false, "不是有效的备份文件（${it.message}）") }

    /** 按枚举名逐项取回偏好（未知名退回默认，不抛）。 */
    private fun restoreSettings(s: BackupSettings) {
        // An unknown or renamed enum name falls back to d instead of throwing.
        fun <T : Enum<T>> pick(name: String, entries: List<T>, d: T): T =
            entries.find { it.name == name } ?: d

        setAppearance(_appearance.value.copy(
            mode = pick(s.themeMode, ThemeMode.entries, ThemeMode.default),
            accent = pick(s.accent, AccentPick.entries, AccentPick.default),
            ink = pick(s.ink, InkPick.entries, InkPick.default),
            editorPaper = pick(s.editorPaper, EditorPaper.entries, EditorPaper.default),
            editorStyle = pick(s.editorStyle, EditorStyle.entries, EditorStyle.default),
            editorMargin = pick(s.editorMargin, EditorMargin.entries, EditorMargin.default),
            paperOpacity = s.paperOpacity.coerceIn(0.55f, 1f),
            editorImageDim = s.editorImageDim.coerceIn(0f, 1f),
            editorImageBlur = s.editorImageBlur.coerceIn(0f, 1f),
            editorImageFeather = s.editorImageFeather.coerceIn(0f, 1f),
            backdropDim = s.backdropDim.coerceIn(0f, 1f),
            backdropBlur = s.backdropBlur.coerceIn(0f, 1f),
            backdropFeather = s.backdropFeather.coerceIn(0f, 1f),
            layout = pick(s.layout, LayoutMode.entries, LayoutMode.default),
            surface = pick(s.surface, SurfacePick.entries, SurfacePick.default),
            glassAlpha = s.glassAlpha.coerceIn(0.30f, 0.94f),
        ))
        setPrefs(_prefs.value.copy(
            bodyFont = pick(s.bodyFont, BodyFont.entries, BodyFont.SYSTEM),
            readerScale = pick(s.readerScale, ReaderScale.entries, ReaderScale.M),
            lineSpacing = pick(s.lineSpacing, LineSpacing.entries, LineSpacing.STANDARD),
            focusMode = s.focusMode,
        ))
        // A blank agentId means an older backup, so the id is derived from agentIndex.
        setAgentId(s.agentId.ifBlank { legacyAgentId(s.agentIndex) })
    }

    /**
     * 导入一份 JSON 备份。
     * REPLACE=现有作品标记删除后铺上备份（撞 id 的换新身份），并还原素材、用量、助手与设置；
     * MERGE=备份作品一律换新 id 合入，素材只带笔记。
     */
    fun importJson(text: String, mode: ImportMode = ImportMode.REPLACE): ImportOutcome {
        val pv = previewImport(text)
        if (!pv.ok) return ImportOutcome.Failed(pv.reason)
        // 先整库快照一份，导入有误可回滚。
        createSnapshot(SnapshotStore.Source.BEFORE_IMPORT)
        // The text is decoded a second time here even though previewImport already decoded it. The
        // snapshot above is taken first, so a rollback point exists before any state changes.
        val b = runCatching { json.decodeFromString<Backup>(text) }.getOrNull()
            ?: return ImportOutcome.Failed("不是有效的备份文件")
        val mergedIn = b.books.map { book -> ensureOutline(book.upgraded()) }

        /** 素材在本机是否还有文件：笔记恒真；图/文档要文件都在。 */
        fun portable(item: LibItem): Boolean {
            val app = getApplication<Application>()
            return when (item.kindOf) {
                LibKind.NOTE -> true
                LibKind.IMAGE -> {
                    // Pages take precedence, and a single asset is the fallback. Blank ids are
                    // dropped, and an item with no ids left is not portable.
                    val ids = item.meta.pages.ifEmpty { listOf(item.asset) }.filter { it.isNotBlank() }
                    ids.isNotEmpty() && ids.all { LibStore.imageFile(app, item.id, it) != null }
                }
                LibKind.DOC -> item.meta.file.isNotBlank() &&
                    LibStore.bodyFile(app, item.id, item.meta.file) != null
            }
        }

        var skippedLib = 0
        when (mode) {
            ImportMode.REPLACE -> {
                // 现有作品全部标记删除（已删的不动），再铺上备份里的作品。
                val now = System.currentTimeMillis()
                // Books already deleted keep their original deletedAt. Only live books get this
                // import's timestamp.
                val keep = _books.value.map { b ->
                    if (b.deletedAt == 0L) b.copy(deletedAt = now) else b
                }
                // keepIds includes already-deleted books, so a backup book whose id matches even a
                // deleted one is reidentified.
                val keepIds = keep.mapTo(HashSet()) { it.id }
                val idMap = mutableMapOf<String, String>()
                val incoming = mergedIn.mapIndexed { bi, book ->
                    // 与现有作品撞 id 的换新身份，其余沿用原 id。
                    val nb = if (book.id in keepIds) book.reidentified(now, bi) else book
                    idMap[book.id] = nb.id
                    nb
                }
                _books.value = keep + incoming
                // An empty backup lib leaves the current lib untouched. Otherwise the current lib
                // is replaced by the portable items only.
                if (b.lib.isNotEmpty()) {
                    val managed = b.lib.filter { portable(it) } // 只留本机文件仍在的素材
                    skippedLib = b.lib.size - managed.size
                    // Items whose bookId has no entry in idMap keep their old bookId.
                    _lib.value = managed.map { it.copy(bookId = idMap[it.bookId] ?: it.bookId) } // bookId 跟着换新的作品 id
                }
                // 用量按天并入：同一天以备份为准。
                b.usage.forEach { d -> _usageDays.value = _usageDays.value.filter { old -> old.day != d.day } + d }
                applyAgentsFrom(b.agents)
                // 备份带设置段才还原。
                b.settings?.let { restoreSettings(it) }
            }
            ImportMode.MERGE -> {
                val now = System.currentTimeMillis()
                val idMap = mutableMapOf<String, String>()
                val incoming = mergedIn.mapIndexed { bi, book ->
                    val nb = book.reidentified(now, bi) // 合入=新实体=新 id
                    idMap[book.id] = nb.id
                    nb
                }
                // 只带笔记，图/文档素材丢弃并计数；笔记换新 id 并指向新作品。
                val notes = b.lib.filter { it.kindOf == LibKind.NOTE }
                skippedLib = b.lib.size - notes.size
                val newLib = notes.mapIndexed { bi, lib ->
                    lib.copy(id = "ml$now-$bi", bookId = idMap[lib.bookId] ?: "")
                }
                _books.value = _books.value + incoming
                if (newLib.isNotEmpty()) _lib.value = _lib.value + newLib
            }
        }
        flushNow() // 立刻落盘
        // The count is the number of backup books. The flag tells the caller that existing books
        // were replaced.
        return ImportOutcome.Ok(b.books.size, mode == ImportMode.REPLACE, skippedLib)
    }

    /** 作品换新身份：作品、卷、章、文档都按 m<now>-<bi> 重编 id，文档父指针与大纲指针随之映射，大纲标题清空。 */
    private fun Book.reidentified(now: Long, bi: Int): Book {
        // All books in one import share the same now, so bi keeps them distinct. For example,
        // now=1700000000000 and bi=2 give "m1700000000000-2", docs "…-2-d0", and chapter 3 of
        // volume 1 "…-2-c1-3".
        val nid = "m$now-$bi"
        val docMap = HashMap<String, String>()
        docsRaw.forEachIndexed { di, d ->
            docMap[d.id] = nid + "-d" + di
        }
        val vols = volumes.mapIndexed { vi, v ->
            val vid = nid + "-v" + vi
            v.copy(id = vid, chaptersRaw = v.chaptersRaw.mapIndexed { ci, c ->
                c.copy(id = nid + "-c" + vi + "-" + ci)
            })
        }
        val docsFresh = docsRaw.map { d ->
            d.copy(id = docMap.getValue(d.id), parentId = docMap[d.parentId] ?: "")
        }
        return copy(
            id = nid, volumes = vols, docsRaw = docsFresh,
            outlineId = docMap[outlineId] ?: "",
            outlineTitle = "",
        )
    }

    /**
     * This has minute precision in CHINA locale, so two calls within the same minute give the same
     * string.
     */
    private fun stamp(): String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
        .format(Date())

    private inner class AgentEditorFor(private val bookId: String) : BookEditor {
        private fun b(): Book? = bookOrNull(bookId)
    }
}
