/*
 * Stores the pager's current page as the index that the scroll helpers step from.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState

/**
 * 同步当前可见页。
 */
fun syncChapterPngPage(pager: PagerState, pageDelegate: MutableIntState) {
    pageDelegate.intValue = pager.currentPage
}
