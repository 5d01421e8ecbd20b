/*
 * Suspends while the work layer runs settleRight with 1f.
 */
package com.daltedex.novel.ui

internal suspend fun settleWorkRight(work: WorkLayerState) { work.settleRight(1f) }
