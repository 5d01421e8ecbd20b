/*
 * Room entity for one row of the books table. Its id is the key that chapter and doc node rows
 * point to, and deleting a book row cascades to those rows.
 */
package com.daltedex.novel.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Each column with a ColumnInfo default gets the same default in the SQL schema as in Kotlin, so
 * rows created without the constructor still get matching values.
 */
@Entity(tableName = "books")
data class BookEntity(
    @PrimaryKey val id: String,
    val name: String,
    val done: Boolean,
    val intro: String,
    val updated: String,
    val todayWords: Int,
    val streak: Int,
    val doneWordsLabel: String,
    @ColumnInfo(defaultValue = "{}") val dayLogJson: String = "{}",
    @ColumnInfo(defaultValue = "") val wordsDate: String = "",
    @ColumnInfo(defaultValue = "") val lastActiveDate: String = "",
    @ColumnInfo(defaultValue = "0") val updatedAt: Long = 0L,
    @ColumnInfo(defaultValue = "") val lastChapterId: String = "",
    @ColumnInfo(defaultValue = "") val outlineId: String = "",
    val sessionsJson: String,
    val orderIndex: Int,
    val deletedAt: Long = 0L
)
