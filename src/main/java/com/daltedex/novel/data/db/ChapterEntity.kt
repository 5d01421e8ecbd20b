/*
 * Room entity for the chapters table. Each row belongs to one book through bookId, and deleting
 * that book deletes its chapters.
 */
package com.daltedex.novel.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The bookId index lets lookups by book and cascade deletes avoid scanning the whole table.
 */
@Entity(
    tableName = "chapters",
    foreignKeys = [ForeignKey(BookEntity::class, ["id"], ["bookId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("bookId")],
)
data class ChapterEntity(
    @PrimaryKey val id: String,
    val bookId: String,
    val volumeId: String,
    val name: String,
    val sent: Boolean,
    val paragraphs: String,
    val orderIndex: Int,
    val deletedAt: Long = 0L
)
