package com.daltedex.novel.data

/** 回收站里的一条——书、正文章节、大纲设定、AI 会话。
 *  [bookId] 是所属书的 id，整本书时与 [itemId] 相同。 */
data class TrashItem(
    val key: String,       // 稳定列表 key，如 "b-书id" / "c-章id"
    val kind: Kind,
    val title: String,
    val source: String,    // 打个"来自哪本书"的标签，整本书就写"整部作品 · X 章 · 字数"
    val deletedAt: Long,
    val bookId: String,
    val itemId: String,    // 书 / 章节 / 节点 / 会话 各自的 id
) {
    /**
     * Key prefixes per kind are "b-", "c-", "d-" and "s-", which keeps keys unique.
     */
    enum class Kind { Book, Chapter, Doc, Session }
}
