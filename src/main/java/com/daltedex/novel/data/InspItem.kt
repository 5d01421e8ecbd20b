package com.daltedex.novel.data

import kotlinx.serialization.Serializable

/**
 * 一条灵感记录。
 * @param id 唯一标识。
 * @param text 内容，多段用 \n 连接。
 * @param bookId 所属作品，默认空串。
 * @param createdAt 创建时间，默认 0。
 */
@Serializable
data class InspItem(
    val id: String,
    val text: String,
    val bookId: String = "",
    val createdAt: Long = 0L
) {
    /**
     * Empty text still yields one empty paragraph, so display falls back to its default. Display
     * takes 16 characters before trimming, so leading spaces shorten the visible name.
     */
    val paras: List<String> get() = text.split("\n")

    /** 取第一个非空段的前 16 个字作显示名；全空时给默认文字 */
    val display: String get() = paras.firstOrNull { it.isNotBlank() }?.take(16)?.trim().orEmpty()
        .ifBlank { "没写什么" }
}
