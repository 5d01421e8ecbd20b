/*
 * Copies the pager's current page into pageState, which the page-turn helpers use as their
 * starting index.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState

// 把章节png弹窗记录的页码同步为 pager 的当前页
suspend fun syncChapterPage(pager: PagerState, pageState: MutableIntState) {
    pageState.intValue = pager.currentPage
}
