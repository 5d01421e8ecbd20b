package com.daltedex.novel.data.db

/**
 * Only bytes and updatedAt default to 0L; every other field must be passed.
 */
data class LibItemEntity(
    val id: String,
    val kind: String,
    val title: String,
    val text: String,
    val asset: String,
    val source: String,
    val metaJson: String,
    val bytes: Long = 0L,
    val createdAt: Long,
    val updatedAt: Long = 0L,
    val orderIndex: Int,
    val bookId: String,
)
