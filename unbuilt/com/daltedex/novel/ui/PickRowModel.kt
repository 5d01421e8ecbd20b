package com.daltedex.novel.ui

import com.daltedex.novel.data.TextKey

/** 取点行：纯呈现模型。 */
internal data class PickRowModel(
    val id: String,
    val key: TextKey?,
    val label: String,
    val words: Int,
    val depth: Int,
    val isHeader: Boolean = false,
)
