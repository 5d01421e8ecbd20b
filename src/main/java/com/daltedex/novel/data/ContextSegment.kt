package com.daltedex.novel.data

// 一段上下文：标签、出处、字数、正文及选用理由
data class ContextSegment(
    val label: String,
    val where: String,
    val words: Int,
    val text: String,
    val why: String,
)
