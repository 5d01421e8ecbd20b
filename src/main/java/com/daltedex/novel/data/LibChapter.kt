package com.daltedex.novel.data

import kotlinx.serialization.Serializable

/** 章节标题及其位置的极简记录 */
@Serializable
data class LibChapter(
    val title: String = "",
    val at: Int = 0,
)
