package com.daltedex.novel.ui

import com.daltedex.novel.data.TextKey

/**
 * 条目池中的一项。
 */
internal data class PoolItem(
    val id: String,
    val key: TextKey?,
    val label: String,
    val words: Int,
    val depth: Int,
    val isHeader: Boolean = false
)
