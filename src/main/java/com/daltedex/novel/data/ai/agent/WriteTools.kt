/*
 * Helpers shared by writing tools: they split pipe-separated arguments and list chapter names for
 * error replies.
 */
package com.daltedex.novel.data.ai.agent

import com.daltedex.novel.data.Book

// 写入类工具共用的小函数。

// 把 "a|b|c" 按 | 拆成几段；limit 大于 0 时最多拆成 limit 段。
internal fun argParts(input: String, limit: Int = 0): List<String> =
    if (limit > 0) input.split("|", limit = limit) else input.split("|")

// 列出书里前 12 个有名字的在用章节，给出错提示用；没有章节时给一句说明。
internal fun chapterCandidates(book: Book): String =
    book.chapters.filter { it.alive && it.name.isNotBlank() }
        .take(12)
        .joinToString("、") { ch -> ch.display(book.chapterOrder(ch.id)) }
        .ifBlank { "（这本书还没有章节）" }

/**
 * loc only trims surrounding whitespace.
 */
internal fun String.loc(): String = trim()
