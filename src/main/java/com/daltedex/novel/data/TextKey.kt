/*
 * Typed keys for long text, keeping chapter bodies and whole-document ids apart.
 */
package com.daltedex.novel.data

/**
 * 长文本的寻址键。
 */
sealed interface TextKey {
    val id: String

    /** 章节正文的键。 */
    data class Chapter(override val id: String) : TextKey

    /** 整篇文档的键。 */
    data class Doc(override val id: String) : TextKey
}
