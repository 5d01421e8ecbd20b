package com.daltedex.novel.ui

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import com.daltedex.novel.data.Book
import com.daltedex.novel.data.DocNode
import com.daltedex.novel.data.TokenUsage
import com.daltedex.novel.data.UsageDay
import com.daltedex.novel.data.dayKey
import com.daltedex.novel.data.today
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val _usageDays = MutableStateFlow<List<UsageDay>>(emptyList())

    fun moveVolume(bookId: String, volumeId: String, up: Boolean): Boolean {
        val book = bookOrNull(bookId) ?: return false
        val idx = book.volumes.indexOfFirst { it.id == volumeId }
        if (idx < 0) return false
        val target = if (up) idx - 1 else idx + 1
        if (target !in book.volumes.indices) return false
        // Removing and then inserting at the neighbour's index swaps the two: [A, B, C] with B
        // moved up gives [B, A, C].
        val newVolumes = book.volumes.toMutableList().apply { add(target, removeAt(idx)) }
        updateBook(book.copy(updatedAt = System.currentTimeMillis(), volumes = newVolumes))
        return true
    }

    fun addDoc(bookId: String, parentId: String = "", title: String = "", body: String = ""): String? {
        val book = bookOrNull(bookId) ?: return null
        val doc = DocNode(id = "d${System.currentTimeMillis()}", parentId = parentId, title = title.trim(), body = body)
        updateBook(book.copy(updatedAt = System.currentTimeMillis(), docsRaw = book.docsRaw + doc))
        return doc.id
    }

    fun renameDoc(bookId: String, docId: String, title: String) {
        val book = bookOrNull(bookId) ?: return
        updateBook(
            book.copy(
                updatedAt = System.currentTimeMillis(),
                docsRaw = book.docsRaw.map { if (it.id == docId) it.copy(title = title.trim()) else it },
            )
        )
    }

    /**
     * 文档删除：只给该节点打墓碑，行仍保留在 docsRaw 中。子树含大纲根时拒绝删除。
     * 成功返回 1，否则返回 0。
     */
    fun removeDoc(bookId: String, docId: String): Int {
        val book = bookOrNull(bookId) ?: return 0
        val removing = book.docSubtree(docId).map { it.id }.toSet()
        if (removing.isEmpty()) return 0
        // A subtree holding the outline root is refused as a whole, even though only the node
        // itself is tombstoned.
        if (book.outlineId.isNotEmpty() && book.outlineId in removing) return 0
        val now = System.currentTimeMillis()
        // 墓碑：只标记该节点本身
        val docs = book.docsRaw.map { d -> if (d.id == docId) d.copy(deletedAt = now) else d }
        updateBook(book.copy(updatedAt = now, docsRaw = docs))
        return 1
    }

    /** 单篇设定置空：body 清空为未发送，不做级联。 */
    fun clearDoc(bookId: String, docId: String): Boolean {
        val book = bookOrNull(bookId) ?: return false
        return wipe(book, setOf(docId)) > 0
    }

    /** 文件夹清空内容：清空子树内（不含文件夹本身）所有设定 body，不级联删结构。 */
    fun clearDocSubtree(bookId: String, docId: String): Int {
        val book = bookOrNull(bookId) ?: return 0
        val subtree = book.docSubtree(docId).map { it.id }.filter { it != docId }.toSet()
        if (subtree.isEmpty()) return 0
        return wipe(book, subtree)
    }

    /**
     * 把 [ids] 中有内容/已发送的设定置空为未发送。
     * @return 实际被清空的篇数（已是空的不计，嵌套重复只计一次）。
     */
    private fun wipe(book: Book, ids: Set<String>): Int {
        // Docs already empty and unsent are not counted, and no update happens when nothing would
        // change.
        val wiped = book.docs.filter { it.id in ids && (it.body.isNotEmpty() || it.sent) }.map { it.id }.toSet()
        if (wiped.isEmpty()) return 0
        updateBook(
            book.copy(
                updatedAt = System.currentTimeMillis(),
                docsRaw = book.docsRaw.map {
                    if (it.id in wiped) it.copy(sent = false, body = "") else it
                },
            )
        )
        return wiped.size
    }

    fun moveDoc(bookId: String, docId: String, newParentId: String): Boolean {
        val book = bookOrNull(bookId) ?: return false
        val src = book.docs.firstOrNull { it.id == docId } ?: return false
        // 不能移入自身或其后代，否则成环。
        if (src.id == newParentId) return false
        if (newParentId.isNotEmpty()) {
            if (newParentId in book.docSubtree(src.id).map { it.id }) return false
            // The new parent must be a doc in book.docs.
            if (book.docs.none { it.id == newParentId }) return false
        }
        updateBook(
            book.copy(
                updatedAt = System.currentTimeMillis(),
                docsRaw = book.docsRaw.map { if (it.id == docId) it.copy(parentId = newParentId) else it },
            )
        )
        return true
    }

    /** [index] 是 [toVolumeId] 内活章序列中的插入位置；超出末尾时插到最后一个活章之后。 */
    fun moveChapterTo(bookId: String, chapterId: String, toVolumeId: String, index: Int): Boolean {
        val book = bookOrNull(bookId) ?: return false
        if (book.volumes.none { it.id == toVolumeId }) return false
        val chapter = book.volumes.firstNotNullOfOrNull { v -> v.chaptersRaw.firstOrNull { it.id == chapterId } } ?: return false
        // The chapter is stripped from every volume first, so within one volume the index counts
        // positions without the moved chapter.
        val stripped = book.volumes.map { v ->
            if (v.chaptersRaw.any { it.id == chapterId }) v.copy(chaptersRaw = v.chaptersRaw.filter { it.id != chapterId }) else v
        }
        val withInsert = stripped.map { v ->
            if (v.id != toVolumeId) return@map v
            val cs = v.chaptersRaw.toMutableList()
            val aliveIds = cs.filter { it.alive }.map { it.id }
            val at: Int = when {
                // Past the last live chapter, insert right after it, so trailing dead rows stay
                // behind it; with no live chapter, append. For raw [a, x(dead), b, y(dead)] and
                // index 2, insert at 3, before y.
                index >= aliveIds.size -> cs.indexOfLast { it.alive }.let { if (it < 0) cs.size else it + 1 }
                else -> { val anchor = aliveIds[index.coerceAtLeast(0)]; cs.indexOfFirst { it.id == anchor } }
            }
            cs.add(at.coerceIn(0, cs.size), chapter)
            v.copy(chaptersRaw = cs)
        }
        updateBook(book.copy(updatedAt = System.currentTimeMillis(), volumes = withInsert, outlineId = chapterId))
        return true
    }

    fun moveVolumeTo(bookId: String, volumeId: String, index: Int): Boolean {
        val book = bookOrNull(bookId) ?: return false
        val from = book.volumes.indexOfFirst { it.id == volumeId }
        if (from < 0) return false
        val list = book.volumes.toMutableList()
        val vol = list.removeAt(from)
        // The index applies after removal and is clamped: moving the first of 3 volumes to 5 puts
        // it last.
        list.add(index.coerceIn(0, list.size), vol)
        updateBook(book.copy(updatedAt = System.currentTimeMillis(), volumes = list))
        return true
    }

    fun moveDocTo(bookId: String, docId: String, newParentId: String, index: Int): Boolean {
        val book = bookOrNull(bookId) ?: return false
        val src = book.docsRaw.firstOrNull { it.id == docId } ?: return false
        if (docId == newParentId) return false
        if (newParentId.isNotEmpty()) {
            if (book.docs.none { it.id == newParentId }) return false
            if (newParentId in book.docSubtree(docId).map { it.id }) return false
        }
        val list = book.docsRaw.filter { it.id != docId }
        val sibs = list.filter { it.parentId == newParentId }
        // The index counts siblings under the new parent, after the moved doc is removed; past the
        // end, the doc goes right after the last sibling, or at the list end if there are none.
        val absAt = if (index >= sibs.size) list.indexOfLast { it.parentId == newParentId }.let { if (it < 0) list.size else it + 1 } else list.indexOf(sibs[index.coerceAtLeast(0)])
        val updated = list.toMutableList().apply { add(absAt.coerceIn(0, list.size), src.copy(parentId = newParentId)) }
        updateBook(book.copy(updatedAt = System.currentTimeMillis(), docsRaw = updated))
        return true
    }

    // ===== Usage tracking =====

    private var activeSince: Long? = null

    /**
     * Repeated foreground calls keep the first start; elapsedRealtime is not moved by wall-clock
     * changes.
     */
    fun appForeground() { if (activeSince == null) activeSince = SystemClock.elapsedRealtime() }

    fun appBackground() { commitActive(); flushUsageNow() }

    fun commitActive() {
        val since = activeSince ?: return
        val now = SystemClock.elapsedRealtime()
        val delta = now - since
        // The anchor moves on even for slices under one second, so those slices are dropped, not
        // carried over.
        activeSince = now
        if (delta < 1_000) return
        // The whole slice goes to the day of the commit, even if it started the day before.
        val key = today().dayKey()
        _usageDays.value = foldDay(key) { it.copy(activeMs = it.activeMs + delta) }
        scheduleUsageSave()
    }

    fun recordAiUsage(usage: TokenUsage) {
        val key = today().dayKey()
        _usageDays.value = foldDay(key) {
            it.copy(
                aiCalls = it.aiCalls + 1,
                promptTokens = it.promptTokens + usage.prompt,
                completionTokens = it.completionTokens + usage.completion,
                estimatedCalls = it.estimatedCalls + if (usage.estimated) 1 else 0,
            )
        }
        scheduleUsageSave()
    }
}
