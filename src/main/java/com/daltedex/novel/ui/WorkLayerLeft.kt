/*
 * Suspends until the work layer's settleLeft call with 0f returns.
 */
package com.daltedex.novel.ui

internal suspend fun workLayerLeft(work: WorkLayerState) {
    work.settleLeft(0f)
}
