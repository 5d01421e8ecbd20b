/*
 * Maps each insp row to one book; deleting that book cascades to delete its rows, and bookId is
 * indexed for that lookup.
 */
package com.daltedex.novel.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/** 灵感条目，对应 `insp` 表。 */
@Entity(
    tableName = "insp",
    foreignKeys = [ForeignKey(BookEntity::class, ["id"], ["bookId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("bookId")],
)
/**
 * bookId must name an existing book id, or the foreign key rejects the insert.
 */
data class InspEntity(
    @PrimaryKey val id: String,
    val text: String,
    val bookId: String,
    val createdAt: Long,
    val orderIndex: Int,
)
