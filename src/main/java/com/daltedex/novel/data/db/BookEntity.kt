package com.daltedex.novel.data.db

/**
 * Of the trailing fields, only sessionsJson and orderIndex lack defaults, so every construction
 * must supply them.
 */
data class BookEntity(
    val id: String,
    val name: String,
    val done: Boolean,
    val intro: String,
    val updated: String,
    val todayWords: Int,
    val streak: Int,
    val doneWordsLabel: String,
    val dayLogJson: String = "{}",
    val wordsDate: String = "",
    val lastActiveDate: String = "",
    val updatedAt: Long = 0L,
    val lastChapterId: String = "",
    val outlineId: String = "",
    val sessionsJson: String,
    val orderIndex: Int,
    val deletedAt: Long = 0L
)
