package com.daltedex.novel.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.daltedex.novel.data.TextKey
import com.daltedex.novel.data.ai.agent.BookEditor

class AppViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * [BookEditor] — 给 AI 的「手」。
     *
     * 要害在「写」。写是唯一会改书的动作，所以一律走 ViewModel 已经有的那套方法，
     * **不碰存储层**。
     *
     * 找不到章节时回的是「这里有哪些章」，不是让 AI 猜着写。
     */
    private inner class AgentEditorFor(
        private val bookId: String,
    ) : BookEditor {

        /** 每次读现编「书名 + 每卷每章标题 + 字数」。 */
        override fun listBook(): String {
            val book = currentBook() ?: return "这场对话还没挂作品。先挂一本，我才读得到、也才改得动。"
            if (book.chapters.isEmpty()) return "《${book.name}》还没有章节。我可以直接写一章给你。"

            return buildString {
                append("《${book.name}》").append(book.wordLabel).append("，")
                append(book.volumes.size).append(" 卷 ")
                append(book.chapters.size).append(" 章\n")
                book.volumes.forEachIndexed { vi, vol ->
                    append("\n第${vi + 1}卷")
                    if (vol.title.isNotBlank()) append(" · ").append(vol.title)
                    append('\n')
                    val live = vol.chapters.filter { it.alive }
                    if (live.isEmpty()) append("  （空）\n")
                    else live.forEach { ch ->
                        val n = book.chapterOrder(ch.id)
                        append("  · ").append(ch.display(n))
                        append("（").append(ch.words).append(" 字）\n")
                    }
                }
            }.trimEnd()
        }

        /**
         * 一口气写一整章——正文 + 标题。
         * 按标题找得到就**整章重写**；找不到就**新建一章**放到卷末尾。
         * @param target 标题；目标是新章就用它当章名
         * @param paragraphs 正文，一段一个元素
         */
        override fun writeChapter(
            target: String,
            volume: String,
            paragraphs: List<String>,
        ): String {
            val book = currentBook() ?: return "这场对话还没挂作品，改不了稿子。"
            val existing = resolveChapter(book, target)

            if (existing != null) {
                // 重写——不是增量追加。找到了就整章替换正文
                saveParagraphs(bookId, TextKey.Chapter(existing.id), paragraphs)
                // Counts non-whitespace characters, so ["ab c", " d"] gives 4.
                val words = paragraphs.sumOf { s -> s.count { !it.isWhitespace() } }
                return "《${existing.display(book.chapterOrder(existing.id))}》已写好：${paragraphs.size} 段，约 $words 字。原来的内容被替换掉了。"
            }

            // 新章——写到指定卷末尾（不填就写到最后一卷）
            val vol = resolveVolume(book, volume)
            // A blank volume id is passed when no volume matched. A null id stops here, before
            // anything is renamed or written.
            val newId = addChapter(bookId, vol?.id.orEmpty(), null)
                ?: return "建不了新章 —— 这本书可能没有卷。先让我建一卷。"
            // 章名改成传过来的 target。
            renameChapter(bookId, newId, target)
            saveParagraphs(bookId, TextKey.Chapter(newId), paragraphs)
            // Reads currentBook() again, because book was taken before addChapter and doesn't know
            // newId. An order of 0 falls back to the bare title.
            val idx = (currentBook()?.chapterOrder(newId) ?: 0).let { if (it > 0) "第 $it 章 · $target" else target }
            return "新建了《$idx》，${paragraphs.size} 段，写在「${vol?.title ?: "最后一卷"}」末尾。"
        }

        /**
         * 改一章——三种动作，全走 [saveParagraphs]。
         * @param target 要改哪一章
         * @param op     append / insert / replace
         * @param a      append 给整段·insert 给段号·replace 给旧字串
         * @param bTxt   insert 给新内容·replace 给新字串
         */
        override fun editChapter(target: String, op: String, a: String, bTxt: String): String {
            val book = currentBook() ?: return "这场对话还没挂作品，改不了稿子。"
            val ch = resolveChapter(book, target)
                ?: return "书里没有「$target」这一章。现在有：" +
                    book.chapters.filter { it.name.isNotBlank() }
                        .take(12)
                        .joinToString("、") { c -> c.display(book.chapterOrder(c.id)) }

            val p = ch.text.toMutableList()
            when (op) {
                "append" -> {
                    val add = a.ifBlank { return "append 要给要加的内容。" }
                    // Each line of a becomes its own paragraph.
                    p.addAll(add.split("\n"))
                }
                "insert" -> {
                    val at = a.trim().toIntOrNull()
                        ?: return "insert 的第一个参数要是段号（0 表示最前面）。"
                    // Paragraphs go in at index at + 1, clamped to 0..size: with 3 paragraphs, at
                    // = 1 inserts at index 2, at = 9 appends at the end, and any at ≤ -1 puts them
                    // first.
                    p.addAll(((at + 1).coerceIn(0, p.size)), bTxt.split("\n"))
                }
                "replace" -> {
                    // 精确换字——找到第一段包含 a 的段，把它里面的 a 换成 b。
                    var ix = -1
                    for (i in p.indices) {
                        if (p[i].contains(a)) { ix = i; break }
                    }
                    if (ix < 0) return "这一章里没有「${a.take(20)}」这段文字，没改。"
                    // Only the first paragraph containing a is touched. A blank bTxt drops that
                    // whole paragraph; otherwise every occurrence of a inside it is replaced.
                    if (bTxt.isBlank()) p.removeAt(ix)
                    else p[ix] = p[ix].replace(a, bTxt)
                }
                else -> return "不认识的动作「$op」。"
            }

            saveParagraphs(bookId, TextKey.Chapter(ch.id), p)
            // The count is read back after saving, since ch still holds the old text. It is 0 if
            // the book is gone.
            val words = currentBook()?.chapters?.firstOrNull { it.id == ch.id }?.words ?: 0
            return "《${ch.display(book.chapterOrder(ch.id))}》改好了，现在 $words 字。"
        }

        /** 把一章挪到指定卷的指定位置（负数 = 末尾）。 */
        override fun moveChapter(target: String, volume: String, position: Int): String {
            val book = currentBook() ?: return "这场对话还没挂作品。"
            val ch = resolveChapter(book, target)
                ?: return "书里没有「$target」这一章。"
            val vol = resolveVolume(book, volume)
                ?: return "书里没有「$volume」这一卷。"
            // A negative position is sent as Int.MAX_VALUE to mean the end of the volume.
            val ok = moveChapterTo(bookId, ch.id, vol.id, if (position < 0) Int.MAX_VALUE else position)
            if (!ok) return "挪不动 —— 可能这一章本来就不在这本书里。"
            val nm = ch.name.ifBlank { "这一章" }
            val order = currentBook()?.chapterOrder(ch.id) ?: 0
            return "《$nm》挪到「${vol.title}」第 ${position + 1} 位了。它现在是全文第 $order 章。"
        }

        /** 改一章的标题（不动正文）。 */
        override fun renameChapter(target: String, name: String): String {
            val book = currentBook() ?: return "这场对话还没挂作品。"
            val ch = resolveChapter(book, target)
                ?: return "书里没有「$target」这一章。"
            val old = ch.name
            renameChapter(bookId, ch.id, name)
            val idx = if (old.isBlank()) "第 ${book.chapterOrder(ch.id)} 章" else old
            return "把「$idx」改名为「$name」了。"
        }

        /** 删一章——进**回收站**，不是真删。 */
        override fun deleteChapter(target: String): String {
            val book = currentBook() ?: return "这场对话还没挂作品。"
            val ch = resolveChapter(book, target)
                ?: return "书里没有「$target」这一章。"
            // The label is built before removal, while the chapter still has its place in the
            // order.
            val idx = ch.display(book.chapterOrder(ch.id))
            if (!removeChapter(bookId, ch.id)) return "删不掉 —— 它可能已经不在了。"
            return "《$idx》删掉了。它在回收站里，随时能还原 —— 我没有真删。"
        }

        /** 只读列出作品的大纲——缩进 + 字数 */
        override fun outlineList(): String {
            val book = currentBook() ?: return "这场对话还没挂作品。"
            if (book.docs.isEmpty()) return "大纲设定还是空的。要我先建一条吗？"
            return buildString {
                // Starts from the root id "" and indents two spaces per depth. Only alive nodes
                // are shown.
                fun walk(parentId: String, depth: Int) {
                    val kids = book.docs.filter { it.alive && it.parentId == parentId && it.alive }
                    kids.forEach { node ->
                        repeat(depth) { append("  ") }
                        append(if (depth == 0) "· " else "└ ")
                        append(node.title.ifBlank { "（未命名）" })
                        val w = node.body.count { !it.isWhitespace() }
                        if (w > 0) append("（").append(w).append(" 字）")
                        append('\n')
                        walk(node.id, depth + 1)
                    }
                }
                walk("", 0)
            }.trimEnd()
        }

        /**
         * 建一条设定——挂在 [parent] 下面（空着 = 最外层），给 [title] 和 [body]。
         */
        override fun outlineCreate(parent: String, title: String, body: String): String {
            val book = currentBook() ?: return "这场对话还没挂作品。"
            val parentNode = if (parent.isBlank()) null
            else resolveDoc(book, parent)
            // A non-blank parent that matches nothing is refused rather than silently created at
            // the top level.
            if (parent.isNotBlank() && parentNode == null) {
                return "没有「$parent」这个节点。现有：" +
                    book.docs.filter { it.alive }.take(10)
                        .joinToString("、") { it.title }
            }
            val newId = addDoc(bookId, parentNode?.id ?: "", title.ifBlank { "新建设定" }, body)
                ?: return "建不了节点。"
            val w = body.count { !it.isWhitespace() }
            return "建好了「${title.ifBlank { "新建设定" }}」" +
                (if (parentNode != null) "，挂在「${parentNode.title}」下面" else "，在最外层") +
                (if (w > 0) "，$w 字。" else "，还是空的。")
        }

        /** 往现存一条设定的正文里写字。传正文整段覆盖。 */
        override fun outlineWrite(target: String, body: String): String {
            val book = currentBook() ?: return "这场对话还没挂作品。"
            val node = resolveDoc(book, target)
                ?: return "没有「$target」这个节点。"
            // Overwrites the whole body, one paragraph per line.
            saveParagraphs(bookId, TextKey.Doc(node.id), body.split("\n"))
            val w = body.count { !it.isWhitespace() }
            return "「${node.title}」的正文写好了，$w 字。"
        }
    }

}
