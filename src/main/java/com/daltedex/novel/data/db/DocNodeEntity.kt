/*
 * Room entity for the doc_nodes table. Like chapters, each row is tied to a book by bookId and is
 * removed with it.
 */
package com.daltedex.novel.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Only bookId is enforced by a foreign key; parentId is a plain column with no database
 * constraint.
 */
@Entity(
    tableName = "doc_nodes",
    foreignKeys = [ForeignKey(BookEntity::class, ["id"], ["bookId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("bookId")],
)
data class DocNodeEntity(
    @PrimaryKey val id: String,
    val bookId: String,
    val parentId: String,
    val title: String,
    val sent: Boolean,
    val body: String,
    val orderIndex: Int,
    val deletedAt: Long = 0L,
)
