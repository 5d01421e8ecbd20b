/*
 * Suspends until settleLeft(0f) returns, then runs settleRight(0f) on the same work layer.
 */
package com.daltedex.novel.ui

internal suspend fun settleWorkLeftThenRight(work: WorkLayerState) { work.settleLeft(0f); work.settleRight(0f) }
