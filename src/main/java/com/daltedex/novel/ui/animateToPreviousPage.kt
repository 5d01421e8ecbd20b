/*
 * Animates the pager to the page before the index stored in pageState, not the pager's own current
 * page.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState

// 章节png弹窗翻到前一页
suspend fun animateToPreviousPage(pager: PagerState, pageState: MutableIntState) {
    pager.animateScrollToPage(pageState.intValue - 1)
}
