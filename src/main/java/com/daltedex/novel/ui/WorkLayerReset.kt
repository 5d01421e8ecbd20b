/*
 * Settles left then right to 0f, and the right call starts only after the left call returns.
 */
package com.daltedex.novel.ui

internal suspend fun workLayerReset(work: WorkLayerState) {
    work.settleLeft(0f)
    work.settleRight(0f)
}
