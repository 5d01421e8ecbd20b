/*
 * Searches every chapter and every outline/setting doc of the current book for a keyword, keeping
 * one snippet per matching entry. run re-reads the book through bookNow on each call and collects
 * chapter hits before doc hits. It shows the first six and reports how many more there are. note
 * recounts hits from the section tags in the rendered text.
 */
package com.daltedex.novel.data.ai.agent

import com.daltedex.novel.data.Book

/**
 * member 的 `search_book`：在这本书的「正文章节」和「大纲/设定」里搜一个词，返回出现的上下文。
 */
class SearchBookTool(private val bookNow: () -> Book) : AgentTool {
    override val name = "search_book"
    override val description =
        "在这本书里搜关键词，正文和大纲设定都会搜。参数就是关键词，例如 search_book:雪。返回命中的位置和上下文（最多 $MAX_HITS 条）。"

    override fun run(input: String): String {
        val q = input.trim()
        if (q.isEmpty()) return "关键词是空的，请给一个词。"
        val book = bookNow()
        val hits = mutableListOf<String>()

        for (ch in book.chapters) {
            // Chapter lines are joined with newlines so a match can span them, and only the first
            // occurrence in each chapter is kept.
            val snippet = snippetOf(ch.text.joinToString("\n"), q) ?: continue
            hits.add("【正文】${ch.display(book.chapterOrder(ch.id))}\n$snippet")
        }
        for (d in book.docs) {
            val snippet = snippetOf(d.body, q) ?: continue
            hits.add("【大纲设定】${d.display}\n$snippet")
        }

        if (hits.isEmpty()) return "书里没有出现「$q」。"
        val shown = hits.take(MAX_HITS)
        return shown.joinToString("\n\n") + if (hits.size > shown.size) "\n\n（还有 ${hits.size - shown.size} 处没列）" else ""
    }

    override fun note(output: String): String {
        // Splitting on the tags gives one more piece than there are tags, so two hits give three
        // parts.
        val n = output.split("【正文】", "【大纲设定】").size - 1
        return if (n == 0) "没找到" else "找到 $n 处"
    }

    /** 在 [text] 里找 [q] 的第一处，截出前后 [CONTEXT] 字。没有就 null。 */
    private fun snippetOf(text: String, q: String): String? {
        val i = text.indexOf(q, ignoreCase = true)
        if (i < 0) return null
        // A 2-character match at index 100 of a 300-character text takes characters 40 to 162,
        // with ellipses on both sides.
        val a = (i - CONTEXT).coerceAtLeast(0)
        val b = (i + q.length + CONTEXT).coerceAtMost(text.length)
        val pre = if (a > 0) "…" else ""
        val post = if (b < text.length) "…" else ""
        return pre + text.substring(a, b).replace("\n", " ") + post
    }

    companion object {
        const val NAME = "search_book"
        private const val CONTEXT = 60
        private const val MAX_HITS = 6
    }
}
