/*
 * Animates the pager to the page after the index stored in pageDelegate.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState

suspend fun scrollChapterPngToNext(pager: PagerState, pageDelegate: MutableIntState) {
    val cur = pageDelegate.intValue
    pager.animateScrollToPage(cur + 1)
}
