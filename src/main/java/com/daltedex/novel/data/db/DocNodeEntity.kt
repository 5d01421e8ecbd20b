package com.daltedex.novel.data.db

/**
 * parentId is non-null, so every node must be given one; only deletedAt defaults, to 0L.
 */
data class DocNodeEntity(
    val id: String,
    val bookId: String,
    val parentId: String,
    val title: String,
    val sent: Boolean,
    val body: String,
    val orderIndex: Int,
    val deletedAt: Long = 0L,
)
