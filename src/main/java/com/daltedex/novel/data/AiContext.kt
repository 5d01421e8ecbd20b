/*
 * Builds the source text sent to the model from a Book. contextForAi picks the open item and the
 * attachments, and segmentOf turns each one into a ContextSegment. renderAiContext then joins the
 * book header and those segments into one string. autoWriterChapter separately picks the chapter
 * that drafting targets. Segments with blank text are dropped before rendering, so the segment
 * count in the header counts only segments that carry text.
 */
package com.daltedex.novel.data

/*
 * AI 上下文的纯函数 —— 只吃 [Book]，不碰 UI、不碰网络。
 */

/**
 * 这次对话该读的原文：「当前打开」+「用户附进来的」。
 *
 * 两者在列表里分开标注来源：当前打开的这一篇在前，附件在后。
 * 附件会去掉与当前项重复的那份，并且自身去重；没有内容的段落不会出现。
 */
fun Book.contextForAi(
    current: TextKey?,
    includeCurrent: Boolean = true,   // 为 false 时不读当前项，附件也不再排除它
    attached: List<TextKey> = emptyList(),
): List<ContextSegment> {
    // The current item becomes the first segment only if its key resolves and its text is
    // non-blank. A missing key or an empty body gives null, which listOfNotNull drops.
    val cur = if (includeCurrent) current?.let { segmentOf(it, "当前打开") }?.takeIf { it.hasContent() } else null
    // 附件要再去一次当前项，避免同一篇在上下文里出现两份。
    val attachedSegs = attached
        .filter { it != if (includeCurrent) current else null }
        .distinct()
        .mapNotNull { segmentOf(it, "对话附件")?.takeIf(ContextSegment::hasContent) }
    return listOfNotNull(cur) + attachedSegs
}

/**
 * 起稿的目标章。
 *
 * 当前章有文字就用当前章；否则从当前章（没有当前章时从最后一章）往前，
 * 找第一篇有文字的章。都找不到时返回 null。
 */
fun Book.autoWriterChapter(current: TextKey?): Chapter? {
    // 有文字的当前章优先；文档不是续写的对象。
    (current as? TextKey.Chapter)?.let(::chapterOrNull)?.takeIf { c -> c.text.any { it.isNotBlank() } }?.let { return it }
    val cur = (current as? TextKey.Chapter)?.let(::chapterOrNull)
    val all = chapters
    // If the current chapter is not found in chapters, start is -1 and the empty range returns
    // null. With no chapters at all, lastIndex is also -1.
    val start = if (cur != null) all.indexOfFirst { it.id == cur.id } else all.lastIndex
    return (start downTo 0).firstNotNullOfOrNull { all.getOrNull(it)?.takeIf { c -> c.text.any { ch -> ch.isNotBlank() } } }
}

const val WhyCurrent = "当前打开"
const val WhyAttached = "对话附件"

private fun ContextSegment.hasContent() = text.isNotBlank()

private fun Book.segmentOf(key: TextKey, why: String): ContextSegment? = when (key) {
    is TextKey.Chapter -> {
        val ch = chapterOrNull(key) ?: return null
        // vi is -1 when no volume holds the chapter, which gives just 正文. A chapter in the second
        // volume gives vi 1 and a call to volumeLabel(2, …).
        val vi = volumes.indexOfFirst { v -> v.chapters.any { it.id == ch.id } }
        ContextSegment(
            label = ch.display(chapterOrder(ch.id)),
            where = if (vi < 0) "正文" else "正文 · ${volumeLabel(vi + 1, volumes[vi].title)}",
            words = ch.words,
            text = ch.text.filter { it.isNotBlank() }.joinToString("\n"),
            why = why,
        )
    }
    is TextKey.Doc -> {
        val n = docOrNull(key) ?: return null
        val path = docPath(n.id)
        ContextSegment(
            label = n.title.ifBlank { "未命名" },
            where = if (path.isEmpty()) "大纲设定" else "大纲设定 · ${path.joinToString(" / ")}",
            words = n.words,
            text = n.body,
            why = why,
        )
    }
}

/**
 * 把「作品 + 若干段原文」拼成发给模型的上下文文本。每段都标清「来自哪里」
 * 和「因为什么在这里」。
 */
fun renderAiContext(book: Book, segments: List<ContextSegment>): String = buildString {
    append("【作品】").append(book.name)
    if (book.intro.isNotBlank()) append("\n【简介】").append(book.intro.trim())
    // The total adds up each segment's words field, not the length of the joined text.
    append("\n【条数】").append(segments.size).append(" 段 · 约 ").append(segments.sumOf { it.words }).append(" 字\n")
    for (s in segments) {
        append("\n———— ").append(s.where).append(" · ").append(s.label)
            .append("（").append(s.words).append(" 字，").append(s.why).append("）————\n")
        append(s.text.trim()).append("\n")
    }
}
