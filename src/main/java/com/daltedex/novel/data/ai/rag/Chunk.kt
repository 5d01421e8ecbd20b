/*
 * Holds one text chunk and derives a key from its item, index and text hash.
 */
package com.daltedex.novel.data.ai.rag

/**
 * 一个待向量化的文本块。[key] 由 item、段序号与文本哈希组成。
 */
data class Chunk(
    val itemId: String,
    val index: Int,
    /** 实际参与嵌入的文本（带标题前缀） */
    val text: String,
    /** 原始正文（不含前缀） */
    val body: String,
) {
    val hash: Int get() = text.hashCode()

    val key: String get() = "$itemId#$index@$hash"
}
