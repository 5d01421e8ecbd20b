/*
 * Serializable tree node with soft deletion, whose getters derive liveness, a non-whitespace
 * character count and a fallback title.
 */
package com.daltedex.novel.data

import kotlinx.serialization.Serializable

/**
 * deletedAt：删除时间戳，0 表示未删除。
 */
@Serializable
data class DocNode(
    val id: String,
    val parentId: String = "",
    val title: String = "",
    val sent: Boolean = false,
    val body: String = "",
    val deletedAt: Long = 0L,
) {
    val alive: Boolean get() = deletedAt == 0L

    /**
     * Counts characters, not words: "ab c" gives 3.
     */
    val words: Int get() = body.count { !it.isWhitespace() }

    val display: String get() = title.ifBlank { "未命名" }
}
