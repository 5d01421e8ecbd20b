/*
 * Animates the list toward its end, using Int.MAX_VALUE as the index so no item count is needed.
 */
package com.daltedex.novel.ui

import kotlinx.coroutines.CoroutineScope

private class ScrollToEnd(
    private val listState: androidx.compose.foundation.lazy.LazyListState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        listState.animateScrollToItem(Int.MAX_VALUE)
    }
}
