package com.daltedex.novel.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daltedex.novel.data.AgentCard
import com.daltedex.novel.data.Book
import com.daltedex.novel.data.DocNode
import com.daltedex.novel.data.LibItem
import com.daltedex.novel.data.LibStore
import com.daltedex.novel.data.TextKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel(
    application: Application,
) : AndroidViewModel(application) {

    private val _lib = MutableStateFlow<List<LibItem>>(emptyList())

            /** 删除一条灵感。 */
            fun removeLib(id: String) {
                val target = _lib.value.firstOrNull { it.id == id } ?: return
                _lib.value = _lib.value.filterNot { it.id == id }
                // The in-memory list is already updated, so the UI drops the item at once while
                // the disk removal runs off the main thread.
                viewModelScope.launch(Dispatchers.IO) {
                    LibStore.removeAll(getApplication(), id)
                }
                scheduleSave()
            }

            /** 灵感归属到一本书。 */
            fun ownLib(id: String, bookId: String) {
                _lib.value = _lib.value.map { li ->
                    if (li.id == id) li.copy(bookId = bookId) else li
                }
                scheduleSave()
            }

            /** 灵感存成「来自灵感 · N」资料，返回书名。 */
            fun libToDoc(id: String): String? {
                val it = _lib.value.firstOrNull { it.id == id } ?: return null
                // Items not assigned to a book cannot become docs.
                if (it.bookId.isBlank()) return null
                val b = bookOrNull(it.bookId) ?: return null
                // The number is the book's doc count plus one, so a book with 2 docs gets "来自灵感 ·
                // 3".
                addDoc(b.id, name = "来自灵感 · ${b.docs.size + 1}", body = it.text)
                _lib.value = _lib.value.filterNot { x -> x.id == id }
                scheduleSave()
                return b.name
            }

            /** 直接保存资料库里的编辑后段落。用换行连接。 */
            fun saveLib(id: String, paragraphs: List<String>) {
                val it = _lib.value.firstOrNull { it.id == id } ?: return
                val newText = paragraphs.joinToString("\n")
                // Unchanged text skips the save.
                if (newText == it.text) return    // 没变，不写盘
                _lib.value = _lib.value.map { li -> if (li.id == id) li.copy(text = newText) else li }
                scheduleSave()
            }

            /** 把资料库条目作成资料节点加到指定书的 docs，取走后从资料库删掉。 */
            fun libIntoCatalog(id: String, bookId: String): Boolean {
                val it = _lib.value.firstOrNull { it.id == id } ?: return false
                val b = bookOrNull(bookId) ?: return false
                // The title is the first 11 characters, with "…" added only when the text is
                // longer. A 15-character text keeps 11 characters plus "…", and an 11-character
                // text is unchanged.
                val t = it.text.take(11) + if (it.text.length > 11) "…" else ""
                addDoc(b.id, name = t, body = it.text)
                _lib.value = _lib.value.filterNot { x -> x.id == id }
                scheduleSave()
                return true
            }

            /** 灵感：整段 → 当前文脉正文（接在末段后）。 */
            fun libToBody(id: String): LibLanding? =
                libPushToBody(id) { it.paras }

            /** 灵感：选段 → 当前文脉正文。 */
            fun libSectionToBody(id: String, section: String): LibLanding? =
                libPushToBody(id) { section.split("\n").filter { s -> s.isNotBlank() } }

            /** 灵感 → 当前文脉正文。优先资料节点，否则章节。 */
            private fun libPushToBody(id: String, pick: (LibItem) -> List<String>): LibLanding? {
                val it = _lib.value.firstOrNull { it.id == id } ?: return null
                if (it.bookId.isBlank()) return null
                val b = bookOrNull(it.bookId) ?: return null
                // The last reading location is used only when it is in this same book; otherwise
                // the text falls through to the book's last chapter.
                val loc = _lastLocation.value?.takeIf { x -> x.bookId == b.id }
                val target = loc?.key
                // 优先：存到 docs 节点
                val node = target?.let { key -> b.docOrNull(key) }
                if (node != null) {
                    // Blank lines in the existing body are dropped, so the rewritten body has none
                    // left after joining.
                    val newBody = node.body.split("\n").filter { it.isNotBlank() } + pick(it)
                    val docs = b.docsRaw.map { x ->
                        if (x.id == node.id) x.copy(body = newBody.joinToString("\n")) else x
                    }
                    updateBook(b.copy(docsRaw = docs).let { bb -> bb.noted(b) })
                    takeOutOfLib(id)
                    return LibLanding(b.id, TextKey.Doc(node.id), "${b.name} · ${node.display}")
                }
                // 兜底：存到当前章，没有则最后一章
                val ch = target?.let { b.chapterOrNull(it) } ?: b.chapters.lastOrNull() ?: return null
                val newText = ch.text.filter { it.isNotBlank() } + pick(it)
                // Only the volume that holds the chapter is rebuilt; the other volumes are kept as
                // they are.
                val volumes = b.volumes.map { v ->
                    if (v.chaptersRaw.any { c -> c.id == ch.id })
                        v.copy(chaptersRaw = v.chaptersRaw.map { c ->
                            if (c.id == ch.id) c.copy(text = newText) else c
                        })
                    else v
                }
                updateBook(b.copy(volumes = volumes).let { bb -> bb.noted(b) })
                takeOutOfLib(id)
                return LibLanding(b.id, TextKey.Chapter(ch.id), "${b.name} · ${ch.display(b.chapterOrder(ch.id))}")
            }

            // ── 最近阅读 ───────────────────────────
            private val _lastLocation = MutableStateFlow<LastLocation?>(null)

            /** Agent 卡片「一键执行」——把结构动作实际落到当前书。返回用户可见结果。 */
            fun applyAgentCard(
                bookId: String,
                sessionId: String,
                messageIndex: Int,
                card: AgentCard,
            ): String? {
                // A card already marked done returns null, so tapping it again cannot apply the
                // same action twice.
                if (card.done) return null
                val b = bookOrNull(bookId) ?: return null
                val ok = when (card.action) {
                    "add_outline"  -> addOutlineFromCard(b, card.payload)
                    "insert_text"  -> insertFromCard(b, card.payload)
                    "save_library" -> { addNote(card.payload); true }
                    else           -> false
                }
                // The card is marked done only on success, so a failed card (empty payload, no
                // chapter) can be retried.
                if (ok) {
                    // 标记已执行
                    markCardDone(bookId, sessionId, messageIndex, card)
                }
                return if (ok) when (card.action) {
                    "add_outline"  -> "已加进大纲"
                    "insert_text"  -> "已写进正文末尾"
                    "save_library" -> "已存进资料库"
                    else           -> "已执行"
                } else null
            }

            /** 卡片正文按行接到当前文脉末尾：优先资料节点，否则当前章或最后一章。 */
            private fun insertFromCard(b: Book, payload: String): Boolean {
                // Each line is trimmed and blank lines are dropped; a payload of only whitespace
                // returns false and leaves the card undone.
                val lines = payload.split("\n").map { it.trim() }.filter { it.isNotBlank() }
                if (lines.isEmpty()) return false
                val loc = _lastLocation.value?.takeIf { x -> x.bookId == b.id }
                val target = loc?.key
                val node = target?.let { key -> b.docOrNull(key) }
                if (node != null) {
                    val newBody = node.body.split("\n").filter { it.isNotBlank() } + lines
                    val docs = b.docsRaw.map { x ->
                        if (x.id == node.id) x.copy(body = newBody.joinToString("\n")) else x
                    }
                    updateBook(b.copy(docsRaw = docs).let { bb -> bb.noted(b) })
                    return true
                }
                val ch = target?.let { b.chapterOrNull(it) } ?: b.chapters.lastOrNull() ?: return false
                val newText = ch.text.filter { it.isNotBlank() } + lines
                val volumes = b.volumes.map { v ->
                    if (v.chaptersRaw.any { c -> c.id == ch.id })
                        v.copy(chaptersRaw = v.chaptersRaw.map { c ->
                            if (c.id == ch.id) c.copy(text = newText) else c
                        })
                    else v
                }
                updateBook(b.copy(volumes = volumes).let { bb -> bb.noted(b) })
                return true
            }

            private fun addOutlineFromCard(b: Book, payload: String): Boolean {
                // The first line becomes the title and the rest becomes the body. For example,
                // "Act 1\nsetup\nclimax" gives the title "Act 1" and the body "setup\nclimax". A
                // blank first line rejects the card.
                val title = payload.lineSequence().firstOrNull()?.trim().orEmpty()
                if (title.isEmpty()) return false
                val body = payload.lineSequence().drop(1).joinToString("\n").trim()
                val node = DocNode(
                    id = "d" + System.currentTimeMillis(),
                    parent = "",
                    name = title.take(60),
                    body = body,
                )
                val nb = b.copy(docsRaw = b.docsRaw + node).noted(b)
                updateBook(nb)
                return true
            }

}
