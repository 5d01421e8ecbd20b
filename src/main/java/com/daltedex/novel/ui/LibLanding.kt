package com.daltedex.novel.ui

import com.daltedex.novel.data.TextKey

/** 笔记中枢页的统一着陆：书 id + 锚点 + 展示名。 */
data class LibLanding(val bookId: String, val key: TextKey, val label: String)
