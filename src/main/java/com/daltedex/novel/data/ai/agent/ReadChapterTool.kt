package com.daltedex.novel.data.ai.agent

import com.daltedex.novel.data.Book
import com.daltedex.novel.data.Chapter
import com.daltedex.novel.data.cnNumber

/**
 * 读取当前书某一章的正文。
 *
 * 参数是章节 id、章节名或序号，例如：`第七章` 或 `迷雾`，也可带 `c:` 前缀。
 */
class ReadChapterTool(private val bookNow: () -> Book) : AgentTool {

    override val name: String = NAME
    override val description: String =
        "读某一章的正文。参数填章节名或序号，例如 $NAME:第七章、$NAME:迷雾。返回该章全文（过长会截断）。"

    override fun run(input: String): String {
        // 兼容 `c:第七章`、`第七章`、`七`
        val key = input.trim()
            .removePrefix("c:")
            .removePrefix("第")
            .removeSuffix("章")
            .trim()
        // Stripping runs in order, once each: "c:第七章" becomes "七". Input of only "第章" leaves an
        // empty key.
        if (key.isEmpty()) return "没说读哪一章。请给出章节名或序号，例如 第七章。"

        val book = bookNow()
        val chs = book.chapters
        // The raw trimmed input is tried as an id first, because stripping would alter ids that
        // start with "c:" or "第". The name match is a case-insensitive substring where the first
        // hit wins. A Chinese-numeral key such as "七" is matched by order before names; otherwise the
        // order match compares text, e.g. "7".
        val ch = chs.firstOrNull { it.id == input.trim() || it.id == key }
            ?: chs.firstOrNull { cnNumber(book.chapterOrder(it.id)) == key }
            ?: chs.firstOrNull { it.name.contains(key, ignoreCase = true) }
            ?: chs.firstOrNull { book.chapterOrder(it.id).toString() == key }
            ?: return "书里没有「$input」这一章。现在有这些章：" +
                chs.filter { it.name.isNotBlank() }.take(8)
                    .joinToString("、") { it.display(book.chapterOrder(it.id)) }

        val order = book.chapterOrder(ch.id)
        // 去掉空白段落，其余段落逐行拼接
        val body = ch.text.filter { it.isNotBlank() }.joinToString("\n")
        // This message also carries "（0 字）", so note() reports 0.
        if (body.isBlank()) return "《${ch.display(order)}》还没有正文（0 字）。"

        val clipped = if (body.length > MAX_CHARS) {
            body.take(MAX_CHARS) + "\n……（超出 $MAX_CHARS 字，后面截断了）"
        } else body

        // The header must keep "（N 字）" ahead of the body, because note() takes the first match and
        // so never picks up the pattern inside chapter text. N is ch.words, not the clipped
        // length.
        return "《${book.name}》${ch.display(order)}（${ch.words} 字）\n\n$clipped"
    }

    override fun note(output: String): String {
        // 从输出里取出字数报出来
        val m = Words.find(output) ?: return ""
        // A count of 12345 becomes "12,345 字". A missing match or a number too large for Int gives
        // an empty note.
        return m.groupValues[1].toIntOrNull()?.let { "%,d 字".format(it) } ?: ""
    }

    companion object {
        const val NAME = "read_chapter"

        private const val MAX_CHARS = 3000
        private val Words = Regex("""（(\d+) 字）""")
    }
}
