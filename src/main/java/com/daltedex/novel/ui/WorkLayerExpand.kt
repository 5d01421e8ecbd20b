/*
 * Suspends until the work layer's settleRight call with 1f returns.
 */
package com.daltedex.novel.ui

internal suspend fun workLayerExpand(work: WorkLayerState) {
    work.settleRight(1f)
}
