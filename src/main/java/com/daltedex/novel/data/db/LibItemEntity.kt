/*
 * Room row for the lib_items table: one library item holding text, an asset, its source and JSON
 * metadata, ordered by orderIndex within bookId.
 */
package com.daltedex.novel.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * bytes and updatedAt get a schema default of 0, so SQL inserts that omit them still succeed.
 */
@Entity(tableName = "lib_items")
data class LibItemEntity(
    @PrimaryKey val id: String,
    val kind: String,
    val title: String,
    val text: String,
    val asset: String,
    val source: String,
    val metaJson: String,
    @ColumnInfo(defaultValue = "0") val bytes: Long = 0L,
    val createdAt: Long,
    @ColumnInfo(defaultValue = "0") val updatedAt: Long = 0L,
    val orderIndex: Int,
    val bookId: String,
)
