/*
 * Suspends until the work layer's settleRight call with 0f returns.
 */
package com.daltedex.novel.ui

internal suspend fun workLayerRight(work: WorkLayerState) {
    work.settleRight(0f)
}
