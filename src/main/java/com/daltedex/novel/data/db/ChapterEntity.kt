package com.daltedex.novel.data.db

/**
 * Only deletedAt may be omitted, defaulting to 0L; equality compares every field.
 */
data class ChapterEntity(
    val id: String,
    val bookId: String,
    val volumeId: String,
    val name: String,
    val sent: Boolean,
    val paragraphs: String,
    val orderIndex: Int,
    val deletedAt: Long = 0L
)
