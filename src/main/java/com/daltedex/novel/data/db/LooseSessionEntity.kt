package com.daltedex.novel.data.db

/**
 * Only deletedAt has a default, 0; all other fields are required.
 */
data class LooseSessionEntity(
    val id: String,
    val title: String,
    val createdAt: Long,
    val deletedAt: Long = 0,
    val payload: String,
)
