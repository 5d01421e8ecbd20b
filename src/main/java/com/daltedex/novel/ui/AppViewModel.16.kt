package com.daltedex.novel.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daltedex.novel.data.Agent
import com.daltedex.novel.data.AppearancePrefs
import com.daltedex.novel.data.Book
import com.daltedex.novel.data.ExportFormat
import com.daltedex.novel.data.ExportScope
import com.daltedex.novel.data.LibItem
import com.daltedex.novel.data.PrefsStore
import com.daltedex.novel.data.ReadingPrefs
import com.daltedex.novel.data.Session
import com.daltedex.novel.data.SnapshotStore
import com.daltedex.novel.data.UsageDay
import com.daltedex.novel.data.db.NovelDao
import com.daltedex.novel.data.db.NovelDatabase
import com.daltedex.novel.data.db.flatten
import com.daltedex.novel.data.db.toLooseEntity
import com.daltedex.novel.data.ensureOutline
import com.daltedex.novel.data.markdown
import com.daltedex.novel.data.plainText
import com.daltedex.novel.data.upgraded
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val dao: NovelDao = NovelDatabase.get(application).novelDao()
    internal val prefsStore = PrefsStore(application)
    // 快照存储
    private val snapshots = SnapshotStore(application)
    /**
     * `ignoreUnknownKeys` lets backups carrying fields this class lacks still decode.
     * `encodeDefaults` makes exports list every field, even unchanged ones.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    private val _loose = MutableStateFlow<List<Session>>(emptyList())
    private val _books = MutableStateFlow<List<Book>>(emptyList())
    /** 只投影活跃书。 */
    val books: StateFlow<List<Book>> = _books.map { all -> all.filter { !it.deleted } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /** 库条目；lib 只投影未删除、未归档的条目。 */
    private val _lib = MutableStateFlow<List<LibItem>>(emptyList())
    val lib: StateFlow<List<LibItem>> = _lib.map { all -> all.filter { !it.deleted && !it.archived } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _usageDays = MutableStateFlow<List<UsageDay>>(emptyList())

    private val _prefs = MutableStateFlow<ReadingPrefs>(PrefsStore.defaults)
    private val _appearance = MutableStateFlow(AppearancePrefs())

    // 错误面：保存失败等问题落到这
    private val _problem = MutableStateFlow<String?>(null)

    // 落盘互斥：一次只跑一个 flush，不会写一半
    private val saveLock = Mutex()
    // 本地数据没读出来就不许再写——否则一次改动把空库刷回磁盘，原始数据当场没
    private var loadFailed = false

    // 自定义 agent（内置的走 builtinAgents，不落这里）
    private val _customAgents = MutableStateFlow<List<Agent>>(emptyList())
    // 当前选中的 agent id
    private val _agentId = MutableStateFlow("")
    private var saveJob: Job? = null

    private companion object

    /** 立即落盘：取消待跑的延迟保存，马上起一次 flush。 */
    fun flushNow() {
        // Cancelling the pending delayed save means it cannot fire later with a second write. Any
        // flushes that do overlap still run one at a time under saveLock.
        saveJob?.cancel()
        saveJob = null
        viewModelScope.launch { flush() }
    }

    private suspend fun flush() {
        saveLock.withLock {
            // The check sits inside the lock, so no queued flush can slip past it after a failed
            // load.
            if (loadFailed) {
                _problem.value = "本地数据没读出来，这次改动没有保存（重启应用再试）"
                return
            }
            // Rows come from the raw lists, not the filtered projections, so soft-deleted books
            // and deleted or archived library items are still written to disk.
            val rows = flatten(_books.value, _lib.value)
            runCatching {
                dao.replaceAll(
                    rows.books,
                    rows.volumes,
                    rows.chapters,
                    rows.docs,
                    rows.lib,
                    _loose.value.map { it.toLooseEntity() },
                )
            }.onSuccess {
                // A successful save also clears any earlier error message.
                _problem.value = null
            }.onFailure { e ->
                _problem.value = "保存失败：" + e.message
                Log.e("LeziNovel", "落盘失败", e)
            }
        }
    }

    /**
     * Unlike the JSON export, this sets no `settings`, so snapshots carry data only, not
     * appearance or reading prefs.
     */
    fun backupJson(): String =
        json.encodeToString(
            com.daltedex.novel.data.Backup.serializer(),
            com.daltedex.novel.data.Backup(
                books = _books.value,
                agents = _customAgents.value,
                usageDays = _usageDays.value,
                exportedAt = stamp(),
                looseSessions = _loose.value,
                lib = _lib.value,
            ),
        )


    /** 导入时：库里还没有的 agent 并入（跳过空 id、已有 id 与内置 id）。 */
    private fun applyAgentsFrom(incoming: List<Agent>) {
        if (incoming.isEmpty()) return
        val have = _customAgents.value
        val haveIds = have.map { it.id }.toSet()
        val adds = incoming.filter { t ->
            t.id.isNotBlank() && t.id !in haveIds &&
                com.daltedex.novel.data.builtinAgents.none { it.id == t.id }
        }.map { it.copy(custom = true) }
        val merged = have + adds
        // Prefs are written only when at least one agent was actually added.
        if (merged.size != have.size) {
            _customAgents.value = merged
            prefsStore.writeCustomAgents(merged)
        }
    }

    // ═══ 备份加密 ═══

    /** 备份口令/问题。 */
    fun backupSecret(): com.daltedex.novel.data.BackupVault.Secret = prefsStore.readBackupSecret()
    fun writeBackupSecret(secret: com.daltedex.novel.data.BackupVault.Secret) {
        prefsStore.writeBackupSecret(secret)
    }

    // ═══ 本机快照 ═══

    fun loadSnapshots(): List<com.daltedex.novel.data.SnapshotStore.Meta> = snapshots.list()
    /** 起一份快照；失败只记日志。 */
    fun createSnapshot(source: com.daltedex.novel.data.SnapshotStore.Source) {
        // `Throwable` is caught so a snapshot failure never blocks the caller, including
        // `restoreSnapshot`.
        try { snapshots.create(backupJson(), source) }
        catch (e: Throwable) { Log.w("LeziNovel", "快照失败", e) }
    }

    fun deleteSnapshot(meta: com.daltedex.novel.data.SnapshotStore.Meta) {
        snapshots.delete(meta)
    }
    /**
     * 从快照恢复：读不出或解析失败返回 false。恢复前先起一份 BEFORE_RESTORE，
     * 再替换书/零散会话/库条目、并入 agent，最后立即落盘。
     */
    fun restoreSnapshot(meta: com.daltedex.novel.data.SnapshotStore.Meta): Boolean {
        // A read or decode failure returns false before any state is touched, so a bad snapshot
        // leaves current data as it was.
        val raw = runCatching { snapshots.read(meta) }.getOrNull() ?: return false
        val envelope = runCatching {
            json.decodeFromString(com.daltedex.novel.data.Backup.serializer(), raw)
        }.getOrNull() ?: return false
        // 防误操作：覆盖当前数据前，先落一份回滚点
        createSnapshot(com.daltedex.novel.data.SnapshotStore.Source.BEFORE_RESTORE)
        // 每本书先升级，再补齐大纲
        _books.value = envelope.books.map {
            // Order matters: each book is upgraded first, and the outline is filled in on the
            // upgraded result.
            ensureOutline(upgraded(it))
        }
        _loose.value = envelope.looseSessions
        _lib.value = envelope.lib
        applyAgentsFrom(envelope.agents)
        // This persists the replaced lists right away instead of waiting for a delayed save.
        flushNow()
        return true
    }

    /**
     * 导入预处理：加密文件→返回锁定态（带口令问题）；
     * 明文→预检通过才原样交还，否则返回失败原因。这里不落库。
     */
    fun prepareImport(bytes: ByteArray): ImportPrepare {
        if (com.daltedex.novel.data.BackupVault.isEncrypted(bytes)) {
            val h = com.daltedex.novel.data.BackupVault.header(bytes)
            // If the header can't be read, the question is null while the state is still Locked.
            return ImportPrepare.Locked(h?.question)
        }
        val text = runCatching { bytes.toString(Charsets.UTF_8) }.getOrNull()
            ?: return ImportPrepare.Failed("读取失败：文件打不开")
        // 明文也在这里预检：坏包直接失败，别等用户点「确认导入」才知道不让导
        val check = previewImport(text)
        // On success the original text is handed back unparsed; nothing is stored here.
        return if (check.ok) ImportPrepare.Plain(text) else ImportPrepare.Failed(check.reason)
    }

    /**
     * A wrong secret or a decrypt error both come back as null.
     */
    fun unlockImport(bytes: ByteArray, secret: String): String? =
        runCatching { com.daltedex.novel.data.BackupVault.decrypt(bytes, secret) }.getOrNull()

    /** 统一 exporter：JSON 为整库备份（含设置），MARKDOWN/TEXT 按 scope 拼接活跃书。 */
    fun exportAll(scope: ExportScope, fmt: ExportFormat): String = when (fmt) {
        ExportFormat.JSON -> {
            json.encodeToString(
                com.daltedex.novel.data.Backup.serializer(),
                com.daltedex.novel.data.Backup(
                    books = _books.value,
                    agents = _customAgents.value,
                    usageDays = _usageDays.value,
                    exportedAt = stamp(),
                    lib = _lib.value,
                    settings = com.daltedex.novel.data.BackupSettings(
                        themeMode = _appearance.value.mode.name,
                        themeAccent = _appearance.value.accent.name,
                        themeInk = _appearance.value.ink.name,
                        editorPaper = _appearance.value.editorPaper.name,
                        editorStyle = _appearance.value.style.name,
                        editorMargin = _appearance.value.margin.name,
                        paperOpacity = _appearance.value.paperOpacity,
                        editorImageDim = _appearance.value.editorImageDim,
                        editorImageBlur = _appearance.value.editorImageBlur,
                        editorImageFeather = _appearance.value.editorImageFeather,
                        backdropDim = _appearance.value.backdropDim,
                        backdropBlur = _appearance.value.backdropBlur,
                        backdropFeather = _appearance.value.backdropFeather,
                        navLayout = _appearance.value.layout.name,
                        surface = _appearance.value.surface.name,
                        glassAlpha = _appearance.value.glassAlpha,
                        readFont = _prefs.value.font.name,
                        readCharScale = _prefs.value.scale.name,
                        readLineSpacing = _prefs.value.spacing.name,
                        readFocus = _prefs.value.focusMode,
                        chatAgent = _agentId.value,
                        chatModelIdx = maxOf(indexOfAgentNow(_agentId.value), 0),
                    ),
                ),
            )
        }
        // Markdown and text use the filtered `books`, so deleted books are left out. The JSON
        // branch above uses `_books` and includes them.
        ExportFormat.MARKDOWN -> books.value.joinToString("\n\n---\n\n") { markdown(it, scope) }
        ExportFormat.TEXT -> books.value.joinToString("\n\n" + "—".repeat(20) + "\n\n") {
            plainText(it, scope)
        }
    }

    /** 单书导出：按 id 找书，找不到=null。 */
    fun exportBook(id: String, scope: ExportScope, fmt: ExportFormat): String? {
        val b = bookOrNull(id) ?: return null
        return when (fmt) {
            // Only `exportedAt` and this one book are set. Because of `encodeDefaults`, every
            // other Backup field is still written with its default value.
            ExportFormat.JSON -> json.encodeToString(
                com.daltedex.novel.data.Backup.serializer(),
                com.daltedex.novel.data.Backup(exportedAt = stamp(), books = listOf(b)),
            )
            ExportFormat.MARKDOWN -> markdown(b, scope)
            ExportFormat.TEXT -> plainText(b, scope)
        }
    }

}
