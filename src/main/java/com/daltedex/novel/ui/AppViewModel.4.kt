package com.daltedex.novel.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.daltedex.novel.data.Book
import com.daltedex.novel.data.LibItem
import com.daltedex.novel.data.PurgeResult
import com.daltedex.novel.data.Session
import com.daltedex.novel.data.TrashItem
import com.daltedex.novel.data.TrashSweep
import com.daltedex.novel.data.Volume
import com.daltedex.novel.data.ensureOutline
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel(app: Application) : AndroidViewModel(app) {

    private val _lib = MutableStateFlow<List<LibItem>>(emptyList())

    private val _books = MutableStateFlow<List<Book>>(emptyList())

    // 主页专用的会话，不归属任何作品
    private val _loose = MutableStateFlow<List<Session>>(emptyList())

    fun updateBook(book: Book) {
        // An id that matches no book leaves the list unchanged, but a save is still scheduled.
        _books.value = _books.value.map { if (it.id == book.id) book else it }
        scheduleSave()
    }

    /** 新建作品，返回新书 id */
    fun addBook(name: String): String {
        val id = "n" + System.currentTimeMillis()
        val n = name.ifBlank { "未命名作品" }
        val now = System.currentTimeMillis()
        // 新建作品自带一卷
        val book = ensureOutline(Book(
            id = id, name = n, lastEdit = "刚刚", updatedAt = now,
            volumes = listOf(Volume(id = id + "v1")),
        ))
        _books.value = _books.value + book
        scheduleSave()
        return id
    }

    /** 改书名 / 简介 / 是否完成 */
    fun editBookMeta(bookId: String, name: String, intro: String, done: Boolean) {
        val b = bookOrNull(bookId) ?: return
        val cleanName = name.trim()
        updateBook(b.copy(
            name = cleanName.ifEmpty { b.name },
            completed = done, intro = intro.trim(), updatedAt = System.currentTimeMillis(),
        ))
    }

    /** 删除作品——进回收站（可恢复）。
     *
     * @return 被移入回收站的书名；书不存在返回 null
     */
    fun deleteBook(id: String): String? {
        val b = bookOrNull(id) ?: return null
        val now = System.currentTimeMillis()
        // A non-zero deletedAt marks the book as trashed. Restoring it sets the value back to 0.
        updateBook(b.copy(deletedAt = now)) // 内容不动，只打删除时间
        return b.name
    }

    // ── 回收站：恢复 / 彻删 ──────────────────────────────────

    /** 恢复一条回收站记录——deletedAt 置 0。资料连同已删的祖先一起恢复。 */
    fun restoreTrashItem(item: TrashItem): Boolean {
        // 主页会话：不属于任何作品
        if (item.bookId.isEmpty() && item.kind == TrashItem.Kind.Session) {
            if (_loose.value.none { it.id == item.itemId }) return false
            val patched = _loose.value.map { if (it.id == item.itemId) it.copy(deletedAt = 0L) else it }
            _loose.value = patched
            scheduleSave()
            return true
        }
        val b = bookOrNull(item.bookId) ?: return false
        return when (item.kind) {
            TrashItem.Kind.Book -> {
                if (b.deletedAt == 0L) return false
                updateBook(b.copy(deletedAt = 0L))
                true
            }
            TrashItem.Kind.Chapter -> {
                var found = false
                val next = b.volumes.map { v ->
                    if (v.chaptersRaw.any { it.id == item.itemId }) {
                        // Only volumes that hold the chapter are copied. If no volume holds it,
                        // the book is left unchanged.
                        found = true
                        v.copy(chaptersRaw = v.chaptersRaw.map { c -> if (c.id == item.itemId) c.copy(deletedAt = 0L) else c })
                    } else v
                }
                if (!found) return false
                updateBook(b.copy(volumes = next))
                true
            }
            TrashItem.Kind.Doc -> {
                if (b.docsRaw.none { it.id == item.itemId }) return false
                // 沿父链向上收集已删的节点（最多 64 层），一并恢复
                val chain = mutableSetOf<String>()
                var cur: String? = item.itemId
                var depth = 0
                while (cur != null && cur.isNotEmpty()) {
                    // The cap of 64 steps ends the walk even if parent links form a cycle.
                    if (depth++ >= 64) break
                    val p = b.docsRaw.firstOrNull { it.id == cur } ?: break
                    // Only deleted ancestors are restored. Live ones are left as they are. If
                    // nothing on the chain is deleted, the restore reports false.
                    if (!p.alive) chain += p.id
                    cur = p.parentId
                }
                if (chain.isEmpty()) return false
                val next = b.docsRaw.map { if (it.id in chain) it.copy(deletedAt = 0L) else it }
                updateBook(b.copy(docsRaw = next))
                true
            }
            TrashItem.Kind.Session -> {
                if (b.sessionsRaw.none { it.id == item.itemId }) return false
                val next = b.sessionsRaw.map { if (it.id == item.itemId) it.copy(deletedAt = 0L) else it }
                updateBook(b.copy(sessionsRaw = next))
                true
            }
        }
    }

    /** 彻底删除回收站条目——物理删除，不可撤销。
     *
     * 返回彻删条数（资料连同其子孙一起计数）与连带解绑的库条目数。 */
    fun purgeTrashItem(item: TrashItem): PurgeResult {
        if (item.bookId.isEmpty() && item.kind == TrashItem.Kind.Session) {
            if (_loose.value.none { it.id == item.itemId }) return PurgeResult(0, 0)
            _loose.value = _loose.value.filter { it.id != item.itemId }
            scheduleSave()
            return PurgeResult(1, 0)
        }
        val b = bookOrNull(item.bookId) ?: return PurgeResult(0, 0)
        return when (item.kind) {
            TrashItem.Kind.Book -> {
                _books.value = _books.value.filterNot { it.id == item.bookId }
                // Library entries that pointed at this book are unlinked, and their number is
                // returned as the second count.
                val orphaned = orphanLib(setOf(item.bookId))
                scheduleSave()
                PurgeResult(1, orphaned)
            }
            TrashItem.Kind.Chapter -> {
                if (b.volumes.none { v -> v.chaptersRaw.any { it.id == item.itemId } }) PurgeResult(0, 0)
                else {
                    updateBook(b.copy(
                        volumes = b.volumes.map { v -> v.copy(chaptersRaw = v.chaptersRaw.filter { it.id != item.itemId }) },
                    ))
                    PurgeResult(1, 0)
                }
            }
            TrashItem.Kind.Doc -> {
                if (b.docsRaw.none { it.id == item.itemId }) PurgeResult(0, 0)
                else {
                    // The doc and all of its raw descendants are removed together. The returned
                    // count includes every one of them.
                    val dropIds = setOf(item.itemId) +
                        b.rawDescendants(item.itemId).map { it.id }
                    updateBook(b.copy(
                        docsRaw = b.docsRaw.filter { row -> row.id !in dropIds },
                    ))
                    PurgeResult(dropIds.size, 0)
                }
            }
            TrashItem.Kind.Session -> {
                if (b.sessionsRaw.none { it.id == item.itemId }) PurgeResult(0, 0)
                else {
                    updateBook(b.copy(
                        sessionsRaw = b.sessionsRaw.filter { it.id != item.itemId },
                    ))
                    PurgeResult(1, 0)
                }
            }
        }
    }

    /** 清空回收站：彻删已删的作品，并清掉其余作品里已删的章、资料（连同子孙）和会话。 */
    fun emptyTrash(): TrashSweep {
        val deadBookIds = _books.value.filter { it.deletedAt != 0L }.mapTo(HashSet()) { it.id }
        val keepBooks = ArrayList<Book>(_books.value.size)
        var items = 0
        for (b in _books.value) {
            val dead = b.trashedChapters.size + b.trashedDocs.size + b.trashedSessions.size
            val nowBooks = deadBookIds.contains(b.id)
            // A book that is being purged is dropped whole. Its trashed chapters, docs and
            // sessions are not added to the item count.
            if (nowBooks) continue
            if (dead == 0) { keepBooks.add(b); continue }
            val deadDocIds = mutableSetOf<String>()
            for (d in b.trashedDocs) {
                deadDocIds.add(d.id)
                // Descendants of a deleted doc are removed with it, even if they are still live
                // themselves.
                for (x in b.rawDescendants(d.id)) deadDocIds.add(x.id)
            }
            items += dead
            keepBooks.add(b.copy(
                volumes     = b.volumes.map { v -> v.copy(chaptersRaw = v.chaptersRaw.filter { c -> c.alive }) },
                docsRaw     = b.docsRaw.filter { row -> row.id !in deadDocIds },
                sessionsRaw = b.sessionsRaw.filter { c -> c.alive },
            ))
        }
        // When there is nothing to sweep, no state is written and no save is scheduled.
        if (deadBookIds.isEmpty() && items == 0) return TrashSweep(0, 0, 0)
        _books.value = keepBooks
        // This runs after the books are removed, so no library entry is left pointing at a purged
        // book.
        val orphaned = orphanLib(deadBookIds)
        scheduleSave()
        return TrashSweep(deadBookIds.size, items, orphaned)
    }

    /** 把指向已彻删作品的库条目解绑（bookId 清空），返回解绑条数。 */
    private fun orphanLib(ids: Set<String>): Int {
        // Entries that already have an empty bookId are not counted as unlinked.
        val n = _lib.value.count { it.bookId.isNotEmpty() && it.bookId in ids }
        if (n > 0) _lib.value = _lib.value.map {
            if (it.bookId in ids) it.copy(bookId = "") else it
        }
        return n
    }

    // ── 汉字数字 → Int ──────────────────────────
    // 阿拉伯数字直接解析；汉字只认一到九十九。

    private fun cnNum(raw: String): Int? {
        val s = raw.trim()
        if (s.isEmpty()) return null
        // Arabic digits take priority, so "12" returns 12 before any Chinese parsing.
        s.toIntOrNull()?.let { return it }
        val d = mapOf('一' to 1, '二' to 2, '两' to 2, '三' to 3, '四' to 4, '五' to 5,
            '六' to 6, '七' to 7, '八' to 8, '九' to 9)
        if (s == "十") return 10
        // A single character other than 十 must be a digit from the map. Anything else returns
        // null.
        if (s.length == 1) return d[s[0]]
        // Example: "二十三" has 十 at index 1, giving 2*10 + 3 = 23. "十五" has 十 first, so tens is 1,
        // giving 15. "三十" ends in 十, so ones is 0, giving 30.
        val idx = s.indexOf('十')
        if (idx >= 0) {
            val tens = if (idx == 0) 1 else (d[s[0]] ?: return null)
            val ones = if (idx == s.lastIndex) 0 else (d[s[idx + 1]] ?: return null)
            return tens * 10 + ones
        }
        return null
    }
}
