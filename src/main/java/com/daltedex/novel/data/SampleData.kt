package com.daltedex.novel.data

/**
 * 示例数据：预置书籍列表。
 */
object SampleData {
    /** 预置书籍：为空，不预置任何书。 */
    val books: List<Book> = emptyList()
}
