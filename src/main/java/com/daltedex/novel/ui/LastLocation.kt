package com.daltedex.novel.ui

import com.daltedex.novel.data.TextKey

/** 上次阅读位置；[key] 可为 null。 */
data class LastLocation(val bookId: String, val key: TextKey?)
