/*
 * Serializable chapter with derived deletion, naming, label and character-count properties.
 */
package com.daltedex.novel.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class Chapter(
    val id: String,
    @JsonNames("title") val name: String,
    val sent: Boolean = false,
    val text: List<String> = listOf(""),
    // 软删除时间戳；0 为正常，非 0 为已删除
    val deletedAt: Long = 0L,
) {
    val alive get() = deletedAt == 0L
    /**
     * A blank name or the placeholder string counts as unnamed, so display omits it.
     */
    val named get() = name.isNotBlank() && name != "章节名待定"
    fun display(order: Int) = if (named) "${chapterLabel(order)} · $name" else chapterLabel(order)
    /**
     * Counts non-whitespace characters over all paragraphs: "ab c" gives 3.
     */
    val words: Int get() = text.sumOf { p -> p.count { !it.isWhitespace() } }
}
