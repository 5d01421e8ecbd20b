/*
 * Lets the model choose which chapters and outline nodes are relevant to a request. buildCatalog
 * flattens the book into one line per item, giving an id, a display name and a word count. pick
 * sends that catalog and the request as a single chat call through the relay's channel. parseIds
 * turns the reply back into TextKeys. Every id goes through resolveContext before it is returned,
 * and the result is capped at max.
 */
package com.daltedex.novel.data.ai

import com.daltedex.novel.data.AiRelay
import com.daltedex.novel.data.Book
import com.daltedex.novel.data.TextKey
import com.daltedex.novel.data.TokenUsage
import com.daltedex.novel.data.resolveContext
import com.daltedex.novel.data.volumeLabel
import java.io.IOException

/** 按需找上下文：让 AI 自己读目录挑出相关的几段。
 *
 * 目录只有一行一条（id + 标题 + 字数），
 * 正文只进选中的那几段。
 *
 * 这是个专用轻量调用：按 [relay] 给的那个通道来。 */
object ContextSelector {

    /** 目录，一行一条 `id｜显示名｜字数`。给 AI 看的。 */
    fun buildCatalog(book: Book): String = buildString {
        // vi is zero-based, so the label number is vi + 1 and the first volume shows as 1.
        book.volumes.forEachIndexed { vi, v ->
            append("【${volumeLabel(vi + 1, v.title)}】\n")
            v.chapters.forEach { c ->
                append("c:").append(c.id).append("｜").append(c.display(book.chapterOrder(c.id)))
                    .append("｜").append(c.words).append(" 字\n")
            }
        }
        // 大纲节点：按层级缩进列出
        fun walk(parent: String, depth: Int) {
            // Depth-first: a node's line is written before its children's lines, and each level
            // adds one dot before the name, so a grandchild of the root gets two dots.
            book.docsUnder(parent).forEach { n ->
                append("d:").append(n.id).append("｜").append("·".repeat(depth)).append(n.display)
                    .append("｜").append(n.words).append(" 字\n")
                walk(n.id, depth + 1)
            }
        }
        if (book.docs.isNotEmpty()) {
            append("【大纲设定】\n")
            // The empty-string parent is the root of the walk.
            walk("", 0)
        }
    }

    /** AI 挑相关 id，还原成 [TextKey]。单次调用、无工具。 */
    @Throws(IOException::class)
    fun pick(
        book: Book, need: String, relay: AiRelay,
        max: Int = MAX_PICK, onUsage: (TokenUsage) -> Unit = {}
    ): List<TextKey> {
        val want = need.trim()
        // A blank or whitespace-only need fails with IllegalArgumentException before any network
        // call is made.
        require(want.isNotEmpty()) { "先说一句想找什么" }
        val catalog = buildCatalog(book)
        // The catalog is blank only when the book has no volumes and no docs, and then it throws
        // IllegalStateException instead of calling the model.
        check(catalog.isNotBlank()) { "这本书还没有章节和大纲，没东西可挑" }
        val prompt = """
            你是一个小说写作 App 里的「内容检索员」。
            用户会给你一句需求，和一份作品目录（每行以 c: 或 d: 开头，后面是标题和字数）。
            你的任务：从目录里挑出跟需求最相关的几段，供作者附进这次对话。

            规则：
            1. 只能从目录里选，不许编造任何 id；
            2. 优先选「内容确实相关」的，别把所有字多的都选上；
            3. 最多 $max 条；
            4. 只输出 id，一行一个，不要编号、不要解释、不要任何别的字。
        """.trimIndent()
        val msgs = listOf(
            ChatTurn("system", prompt),
            ChatTurn("user", "【需求】$want\n\n【目录】\n$catalog"),
        )
        val text = AiClient.streamChat(relay.baseUrl, relay.apiKey, relay.model, msgs, {}, onUsage)
        val picked = parseIds(text, book, max)
        // An empty result is turned into an error, so pick never returns an empty list.
        check(picked.isNotEmpty()) { "没挑出合适的，换个说法再试" }
        return picked
    }

    /** 从 AI 原话里抠 `c:xxx` / `d:xxx`——宽容（行首的 -、*、• 都剥掉），
     *  最终结果**再过 [resolveContext] 一次**。 */
    fun parseIds(raw: String, book: Book, max: Int = MAX_PICK): List<TextKey> {
        // Trims each line and strips leading bullet marks, then keeps only lines that are exactly
        // one id: "- c:ab_1" becomes "c:ab_1" and matches, while "c:ab_1 第一章" does not.
        val strict = raw.lineSequence()
            .map { it.trim().trimStart('-', '*', '•').trim() }
            .filter { it.matches(Regex("^[cd]:[A-Za-z0-9_\\-]+$")) }
            .toList()
        // 没规整出来——退而扫全文里的 id
        val ids = strict.ifEmpty { Regex("[cd]:[A-Za-z0-9_\\-]+").findAll(raw).map { it.value }.toList() }
        // take(max) runs after resolving, so with max 12 a reply naming 20 ids yields at most 12
        // keys.
        return book.resolveContext(ids).take(max)
    }

    private const val MAX_PICK = 12
}
