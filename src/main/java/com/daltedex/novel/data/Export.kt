/*
 * Turns a Book into Markdown or plain text, either the whole book or a single chapter or outline
 * entry, and cleans strings for use as file names. Whole-book export goes through the volumes in
 * order, with one chapter counter shared across all of them. The PROJECT scope also appends the
 * outline and setting tree, which is walked recursively from its roots. Single-item export looks
 * for a chapter first, then a doc, and returns null if neither matches.
 */
package com.daltedex.novel.data

/** 把用作文件名的串清理一下：文件系统不认的字符换成下划线，再去掉首尾空白 */
fun sanitizeFileName(raw: String): String {
    // Each listed character becomes one underscore, so the length is kept: "a/b?" becomes "a_b_".
    // Trimming runs after the mapping, so tabs and newlines have already become underscores and
    // are not trimmed.
    val cleaned = raw.map { if (it in "/\\:*?\"<>|\n\r\t") '_' else it }
        .joinToString("").trim()
    // A name that is empty or all whitespace falls back to a default, so the result is never
    // blank.
    return cleaned.ifBlank { "未命名" }
}

/**
 * The order is 1-based, and a blank title is left out rather than leaving a trailing separator.
 */
fun Volume.exportTitle(order: Int) =
    if (title.isBlank()) "第${cnNumber(order)}卷" else "第${cnNumber(order)}卷　$title"

/** 作品本体里一章的带序号小标题。有名字就带上名字；无名就只是第N章 */
fun Chapter.exportTitle(order: Int): String =
    if (named) "${chapterLabel(order)}　$name" else chapterLabel(order)

/** 带序号的短名，有名字时用 · 连上名字 */
fun Chapter.fileLabel(order: Int): String =
    if (named) "${chapterLabel(order)} · $name" else chapterLabel(order)

/** 导出为 Markdown；PROJECT 范围另附大纲与设定 */
fun Book.markdown(scope: ExportScope): String {
    val sb = StringBuilder("# $name\n\n")
    if (intro.isNotBlank()) sb.append("> ").append(intro.trim().replace("\n", " ")).append("\n\n")
    sb.append("共 ${volumes.size} 卷 · ${chapters.size} 章 · $wordLabel\n\n")
    // The counter is not reset per volume. With two volumes of three chapters each, the second
    // volume's chapters are numbered 4 to 6. The pre-increment gives the first chapter 1.
    var n = 0
    volumes.forEachIndexed { vi, v ->
        sb.append("---\n\n## ").append(v.exportTitle(vi + 1)).append("\n\n")
        // Chapters use level 3, under the level-2 volume heading.
        v.chapters.forEach { ch -> sb.append(ch.asMarkdown(++n, 3)) }
    }
    if (scope == ExportScope.PROJECT) sb.append(docsAsMarkdown(this))
    return sb.toString()
}

private fun Chapter.asMarkdown(order: Int, level: Int): String {
    val sb = StringBuilder()
    sb.append("#".repeat(level)).append(" ").append(exportTitle(order)).append("\n\n")
    // Blank paragraphs are dropped. A blank line after each kept paragraph makes Markdown treat
    // them as separate paragraphs.
    text.forEach { para ->
        if (para.isNotBlank()) sb.append(para.trim()).append("\n\n")
    }
    return sb.toString()
}

/** 大纲与设定按树结构输出：六级以内用标题，更深的改成缩进加粗 */
private fun docsAsMarkdown(book: Book): String {
    // With no docs, even the section heading is omitted.
    if (book.docs.isEmpty()) return ""
    val sb = StringBuilder("---\n\n## 大纲与设定\n\n")
    // The level is the Markdown heading depth. A node at level 7 gets one full-width space and
    // bold text instead, and level 9 gets three, because Markdown has only six heading levels.
    fun walk(parentId: String, level: Int) {
        book.docsUnder(parentId).forEach { node ->
            if (level <= 6) sb.append("#".repeat(level)).append(" ").append(node.display).append("\n\n")
            else sb.append("　".repeat(level - 6)).append("**").append(node.display).append("**\n\n")
            if (node.body.isNotBlank()) sb.append(node.body.trim()).append("\n\n")
            walk(node.id, level + 1)
        }
    }
    // Roots start at level 3, under the level-2 section heading.
    walk("", 3)
    return sb.toString()
}

/** 导出为纯文本，标题和段落用全角空格缩进 */
fun Book.plainText(scope: ExportScope): String {
    val sb = StringBuilder()
    sb.append(name).append("\n")
    // The intro is flattened to one line so it stays in the header block.
    if (intro.isNotBlank()) sb.append(intro.trim().replace("\n", " ")).append("\n")
    sb.append("\n")
    var n = 0
    volumes.forEachIndexed { vi, v ->
        sb.append("　　").append(v.exportTitle(vi + 1)).append("\n\n")
        v.chapters.forEach { ch ->
            sb.append("　　").append(ch.exportTitle(++n)).append("\n\n")
            ch.text.forEach { para ->
                if (para.isNotBlank()) sb.append("　　").append(para.trim()).append("\n\n")
            }
        }
    }
    if (scope == ExportScope.PROJECT) sb.append(docsAsPlainText(this))
    return sb.toString()
}

/** 大纲与设定的纯文本：按层级缩进，正文前加分隔说明 */
private fun docsAsPlainText(book: Book): String {
    if (book.docs.isEmpty()) return ""
    val sb = StringBuilder()
    sb.append("\n\n").append("—".repeat(12)).append("\n")   // 用分隔线把正文和设定隔开
    sb.append("以下是大纲与设定，不属于正文\n")
    sb.append("—".repeat(12)).append("\n\n")
    fun walk(parentId: String, depth: Int) {
        book.docsUnder(parentId).forEach { node ->
            sb.append("　".repeat(depth)).append(node.display).append("\n")
            // Replacing each newline indents every body line, not only the first.
            if (node.body.isNotBlank()) sb.append("　　").append(node.body.trim().replace("\n", "\n　　")).append("\n")
            walk(node.id, depth + 1)
        }
    }
    walk("", 0)
    return sb.toString()
}

/**
 * The chapter lookup runs first, so a key that matches both a chapter and a doc exports the
 * chapter.
 */
fun Book.itemMarkdown(key: TextKey): String? {
    chapterOrNull(key)?.let { ch ->
        return buildString {
            append("# ").append(name).append("\n\n")
            // Level 2 is used because the book name holds level 1. The number comes from
            // chapterOrder.
            append(ch.asMarkdown(chapterOrder(ch.id), level = 2))
        }
    }
    val doc = docOrNull(key) ?: return null
    return buildString {
        append("# ").append(name).append("\n\n")
        val path = docPath(doc.id)  // 有上级时写出所在路径
        // The ancestor path is joined with " / " and written only when the doc has parents.
        if (path.isNotEmpty()) append("> ").append(path.joinToString(" / ")).append("\n\n")
        append("## ").append(doc.display).append("\n\n")
        if (doc.body.isNotBlank()) append(doc.body.trim()).append("\n\n")
    }
}

/** 单章或单条设定的纯文本，排版与整本导出一致；找不到时返回 null */
fun Book.itemPlainText(key: TextKey): String? {
    chapterOrNull(key)?.let { ch ->
        val order = chapterOrder(ch.id)
        return buildString {
            append(name).append("\n\n")
            append("　　").append(ch.exportTitle(order)).append("\n\n")
            ch.text.forEach { para ->
                if (para.isNotBlank()) append("　　").append(para.trim()).append("\n\n")
            }
        }
    }
    val doc = docOrNull(key) ?: return null
    return buildString {
        append(name).append("\n\n")
        val path = docPath(doc.id)  // 有上级时写出所在路径
        if (path.isNotEmpty()) append("　　").append(path.joinToString(" / ")).append("\n\n")
        append("　　").append(doc.display).append("\n\n")
        if (doc.body.isNotBlank()) {
            // Continuation lines of the body get the same two-space indent as the first.
            append("　　").append(doc.body.trim().replace("\n", "\n　　")).append("\n")
        }
    }
}
