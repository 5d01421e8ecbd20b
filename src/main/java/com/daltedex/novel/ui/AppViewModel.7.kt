package com.daltedex.novel.ui

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daltedex.novel.data.LibItem
import com.daltedex.novel.data.LibKind
import com.daltedex.novel.data.LibMeta
import com.daltedex.novel.data.LibStore
import com.daltedex.novel.data.UsageDay
import com.daltedex.novel.data.db.NovelDao
import com.daltedex.novel.data.db.UsageDayEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel(app: Application) : AndroidViewModel(app) {

    private val dao = NovelDao.get(app)

    /** 空格条目：图片、文档、笔记。 */
    private val _lib = MutableStateFlow<List<LibItem>>(emptyList())

    // 本地用量账本：内存累计，debounce 写盘。
    private val _usageDays = MutableStateFlow<List<UsageDay>>(emptyList())

    /**
     * 在第 [k] 天的记录上应用 [f] 并返回新列表：先在所有天里按 day 字段找，
     * 找不到就新建一条零记录 —— 列表里不会出现重复的 day 行。
     */
    private fun foldDay(k: String, f: UsageDay.() -> UsageDay): List<UsageDay> =
        _usageDays.value.let { list ->
            val hit = list.find { it.day == k } ?: UsageDay(k)
            // Removing the old row and appending the updated one keeps exactly one row per day.
            // The touched day moves to the end of the list.
            list.filterNot { it.day == k } + hit.f()
        }

    // 加载失败时不写用量。
    private var loadFailed = false

    /** 用量写盘 debounce：800ms 后整批写一次。 */
    private var usageJob: Job? = null
    private fun scheduleUsageSave() {
        // While loadFailed is set, no save is scheduled at all.
        if (loadFailed) return
        // Cancelling the pending job restarts the 800ms wait, so a burst of changes gives one
        // write, 800ms after the last change.
        usageJob?.cancel()
        usageJob = viewModelScope.launch {
            delay(800)
            persistUsage()
        }
    }

    /** 立刻落盘（不等 debounce）。 */
    fun flushUsageNow() {
        // The immediate write saves the whole current list, so the pending delayed write would add
        // nothing.
        usageJob?.cancel()
        viewModelScope.launch { persistUsage() }
    }

    /** 落盘：整批写入。空表跳过。 */
    private suspend fun persistUsage() {
        val list = _usageDays.value
        // An empty list writes nothing and leaves stored rows untouched.
        if (list.isEmpty()) return
        // 写失败只 warn，不抛出。
        runCatching {
            // Days are written one by one inside a single runCatching. A failure partway keeps the
            // days already written and skips the rest.
            list.forEach {
                dao.putUsage(
                    UsageDayEntity(
                        it.day, it.activeMs, it.aiCalls, it.promptTokens, it.completionTokens, it.estimatedCalls,
                    ),
                )
            }
        }.onFailure { Log.w("LeziNovel", "写使用账本失败", it) }
    }

    private companion object

    // ── 空格 ──

    /**
     * 收下导入的图片。读在 IO。
     * 返回成功收下的页数（调用方提示用）。
     */
    suspend fun addImages(uris: List<Uri>): Int {
        if (uris.isEmpty()) return 0
        val ctx = getApplication<Application>()
        // The id is fixed before import so the imported files are stored under it and
        // cleanupImport can remove them.
        val itemId = "l${System.currentTimeMillis()}" // 先定好 id
        val (pages, totalBytes) = withContext(Dispatchers.IO) { importImages(uris, ctx, itemId) }
        if (pages.isEmpty()) {
            // 整批都没读成：清理残留
            withContext(Dispatchers.IO) { cleanupImport(ctx, itemId) }
            return 0
        }
        val now = System.currentTimeMillis()
        val item = LibItem(
            id = itemId,
            kind = LibKind.IMAGE.id,
            src = pages.first(),
            meta = if (pages.size > 1) LibMeta(pages = pages) else LibMeta(),
            byteSize = totalBytes,
            createdAt = now,
            updatedAt = now,
        )
        // New items go to the front, newest first.
        _lib.value = listOf(item) + _lib.value
        scheduleSave()
        return pages.size
    }

    /**
     * 收下一本书。读+解析全在 IO。
     * @return null=收下了 / String=失败原因
     */
    suspend fun addBook(uri: Uri): String? {
        val ctx = getApplication<Application>()
        when (val r = withContext(Dispatchers.IO) { ingestBook(ctx, uri) }) {
            is BookIngest.Bad -> return r.reason
            is BookIngest.Ok -> {
                val itemId = "l${System.currentTimeMillis()}" // 先定好 id
                // 正文写磁盘；写不进 → 整本失败。
                val bytes = withContext(Dispatchers.IO) { storeBookBytes(ctx, itemId, r) }
                    ?: return "写不进本地存储 —— 检查空间"
                val now = System.currentTimeMillis()
                val item = LibItem(
                    id = itemId,
                    kind = LibKind.DOC.id,
                    title = r.title,
                    source = r.source,
                    meta = LibMeta(
                        wordCount = r.text.count { !it.isWhitespace() },
                        chapters = r.chapters,
                        file = "body.txt",
                    ),
                    byteSize = bytes,
                    createdAt = now,
                    updatedAt = now,
                )
                _lib.value = listOf(item) + _lib.value
                scheduleSave()
                return null
            }
        }
    }

    /** 文档正文读取。 */
    suspend fun libText(item: LibItem): String? {
        // Inline text needs no IO.
        if (!item.bodyInFile) return item.text
        return withContext(Dispatchers.IO) { LibStore.readBody(getApplication(), item.id, item.meta.file) }
    }

    /** 添加一条笔记；内容为空返回 null，否则返回新条目 id。 */
    fun addNote(text: String): String? {
        val trimmed = text.trim()
        // Whitespace-only input adds nothing. The stored text is the trimmed form.
        if (trimmed.isEmpty()) return null
        val now = System.currentTimeMillis()
        val item = LibItem(
            id = "l$now",
            kind = LibKind.NOTE.id,
            text = trimmed,
            createdAt = now,
            updatedAt = now,
        )
        _lib.value = listOf(item) + _lib.value
        scheduleSave()
        return item.id
    }
}
