package com.daltedex.novel.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.daltedex.novel.data.Book
import com.daltedex.novel.data.Chapter
import com.daltedex.novel.data.DocNode
import com.daltedex.novel.data.Volume

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private fun resolveChapter(b: Book, target: String): Chapter? {
        val t = target.trim(); if (t.isEmpty()) return null
        val n = cnNum(t.removePrefix("第").removeSuffix("章"))
        // Tried in order: exact id, exact trimmed name, case-insensitive substring, then an
        // ordinal parsed from a "第N章" form.
        return b.chapters.firstOrNull { it.id == t }
            ?: b.chapters.firstOrNull { it.name.isNotBlank() && it.name.trim() == t }
            ?: b.chapters.firstOrNull { it.name.isNotBlank() && it.name.contains(t, true) }
            ?: b.chapters.firstOrNull { n != null && b.chapterOrder(it.id) == n }
    }

    private fun resolveVolume(b: Book, target: String): Volume? {
        // Unlike chapters and docs, a blank target resolves to the last volume rather than null.
        val t = target.trim(); if (t.isEmpty()) return b.volumes.lastOrNull()
        val n = cnNum(t.removePrefix("第").removeSuffix("卷"))
        return b.volumes.firstOrNull { it.id == t }
            ?: b.volumes.firstOrNull { it.title.isNotBlank() && it.title.trim() == t }
            ?: b.volumes.firstOrNull { it.title.isNotBlank() && it.title.contains(t, true) }
            ?: b.volumes.firstOrNull { n != null && b.volumes.indexOf(it) + 1 == n }
    }

    private fun resolveDoc(b: Book, target: String): DocNode? {
        val t = target.trim(); if (t.isEmpty()) return null
        // An id matches even a non-alive doc, while title matches only consider alive ones.
        return b.docsRaw.firstOrNull { it.id == t }
            ?: b.docsRaw.firstOrNull { it.alive && it.title.isNotBlank() && it.title.trim() == t }
            ?: b.docsRaw.firstOrNull { it.alive && it.title.isNotBlank() && it.title.contains(t, true) }
    }

    // ── structure mutations ─────────────────────────────────────────
    /** 新建章节；[afterChapterId] 非空时插入到该章之后（同卷内），否则追加到卷末。 */
    fun addChapter(bookId: String, volumeId: String = "",
                   afterChapterId: String? = null): String? {
        val b = bookOrNull(bookId) ?: return null
        val ch = Chapter(
            id = "c${System.currentTimeMillis()}",
            name = "章节名待定",
            paragraphs = listOf(""),
        )
        val vid = volumeId.ifBlank { b.volumes.lastOrNull()?.id.orEmpty() }
        // If the volume id is unknown, or the book has no volumes, a new volume is created to hold
        // the chapter.
        val newVols = if (b.volumes.any { it.id == vid }) {
            b.volumes.map { v ->
                if (v.id != vid) v else {
                    val list = v.chaptersRaw.toMutableList()
                    val after = afterChapterId?.let { aid ->
                        list.indexOfFirst { it.id == aid }
                    } ?: -1
                    // If afterChapterId is absent or not found in this volume, the chapter is
                    // appended at the end.
                    if (after >= 0) list.add(after + 1, ch) else list.add(ch)
                    v.copy(chaptersRaw = list)
                }
            }
        } else {
            b.volumes + Volume(id = "v${System.currentTimeMillis()}", chaptersRaw = listOf(ch))
        }
        updateBook(b.copy(volumes = newVols, lastChapterId = ch.id,
            updatedAt = System.currentTimeMillis()))
        return ch.id
    }

    /** Add an empty volume to a *Book*. Returns its id or `null` if `bookId` is unknown. */
    fun addVolume(bookId: String, title: String = ""): String? {
        val b = bookOrNull(bookId) ?: return null
        val vol = Volume(id = "v${System.currentTimeMillis()}", title = title.trim())
        updateBook(b.copy(volumes = b.volumes + vol, updatedAt = System.currentTimeMillis()))
        return vol.id
    }

    fun renameVolume(bookId: String, volumeId: String, title: String) {
        val b = bookOrNull(bookId) ?: return
        updateBook(b.copy(volumes = b.volumes.map {
            if (it.id == volumeId) it.copy(title = title.trim()) else it
        }, updatedAt = System.currentTimeMillis()))
    }

    fun removeVolume(bookId: String, volumeId: String): Boolean {
        val b = bookOrNull(bookId) ?: return false
        val v = b.volumes.firstOrNull { it.id == volumeId } ?: return false
        // Refuses to remove a volume that still holds chapters, and never removes the last
        // remaining volume.
        if (v.chapters.isNotEmpty() || b.volumes.size <= 1) return false
        updateBook(b.copy(volumes = b.volumes.filterNot { it.id == volumeId },
            updatedAt = System.currentTimeMillis()))
        return true
    }

    fun renameChapter(bookId: String, chapterId: String, name: String) {
        val b = bookOrNull(bookId) ?: return
        val vols = b.volumes.map { v ->
            val chs = v.chaptersRaw.map { c ->
                if (c.id == chapterId) c.copy(name = name.trim()) else c
            }
            v.copy(chaptersRaw = chs)
        }
        updateBook(b.copy(volumes = vols, updatedAt = System.currentTimeMillis()))
    }

    fun removeChapter(bookId: String, chapterId: String): Boolean {
        val b = bookOrNull(bookId) ?: return false
        var found = false
        val vols = b.volumes.map { v ->
            if (v.chaptersRaw.any { it.id == chapterId }) {
                found = true
                val chs = v.chaptersRaw.map { c ->
                    if (c.id == chapterId) c.copy(deletedAt = System.currentTimeMillis()) else c
                }
                v.copy(chaptersRaw = chs)
            } else v
        }
        // An unknown id leaves the book untouched and does not bump updatedAt.
        if (!found) return false
        updateBook(b.copy(volumes = vols, updatedAt = System.currentTimeMillis()))
        return true
    }

    fun moveChapter(bookId: String, chapterId: String, up: Boolean): Boolean {
        val b = bookOrNull(bookId) ?: return false
        var moved = false
        val vols = b.volumes.map { v ->
            val visible = v.chaptersRaw.filter { it.alive }
            val idx = visible.indexOfFirst { it.id == chapterId }
            if (idx < 0) return@map v
            val target = if (up) idx - 1 else idx + 1
            if (target < 0 || target >= visible.size) return@map v
            val list = v.chaptersRaw.toMutableList()
            // Positions come from the alive-only list, so moving skips past soft-deleted
            // neighbours. The anchor is looked up after removal, so its index is already shifted.
            // For example, with raw [A, X(deleted), B], moving B up anchors on A at 0 and gives
            // [B, A, X].
            val ch = list.first { it.id == chapterId }
            list.remove(ch)
            val anchorId = visible[target].id
            val anchor = list.indexOfFirst { it.id == anchorId }
            if (anchor < 0) return@map v
            val ins = if (up) anchor else anchor + 1
            list.add(ins, ch)
            moved = true
            v.copy(chaptersRaw = list)
        }
        if (!moved) return false
        updateBook(b.copy(volumes = vols, updatedAt = System.currentTimeMillis()))
        return true
    }

    fun moveChapterToVolume(bookId: String, chapterId: String, toVolumeId: String): Boolean {
        val b = bookOrNull(bookId) ?: return false
        // Fails if there is no other volume, if the chapter is already in the target volume, or if
        // the target volume id is unknown.
        if (b.volumes.size < 2) return false
        val fromV = b.volumeOf(chapterId)
        if (fromV?.id == toVolumeId) return false
        if (b.volumes.none { it.id == toVolumeId }) return false
        var ch: Chapter? = null
        val vols = b.volumes.map { v ->
            val hit = v.chaptersRaw.firstOrNull { it.id == chapterId }
            if (hit != null) {
                ch = hit
                v.copy(chaptersRaw = v.chaptersRaw.filterNot { it.id == chapterId })
            } else v
        }
        val moving = ch ?: return false
        val vols2 = vols.map { v ->
            if (v.id != toVolumeId) v
            else {
                val list = v.chaptersRaw.toMutableList()
                // Inserts just after the last alive chapter, so soft-deleted ones stay at the
                // tail. If none are alive, it goes to index 0.
                val at = list.indexOfLast { it.alive }.let { if (it < 0) 0 else it + 1 }
                list.add(at, moving)
                v.copy(chaptersRaw = list)
            }
        }
        updateBook(b.copy(volumes = vols2, updatedAt = System.currentTimeMillis(), lastChapterId = chapterId))
        return true
    }

}
