/*
 * Room row for the loose_sessions table: a titled session stored whole as JSON, with deletedAt 0
 * by default.
 */
package com.daltedex.novel.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "loose_sessions")
data class LooseSessionEntity(
    @PrimaryKey val id: String,
    val title: String,
    val createdAt: Long,
    val deletedAt: Long = 0,
    val sessionJson: String,
)
