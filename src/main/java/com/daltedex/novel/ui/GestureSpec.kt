package com.daltedex.novel.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Tunable constants for sheet gestures so thresholds do not drift.
 *
 * Open at 18% of max translate, close at 82%.
 */
object GestureSpec {
    /** Drag distance beyond which an axis lock is claimed. */
    val Lock: Dp = 5.dp

    /** Translate ratio (of max) above which a closing gesture dismisses. */
    const val CloseThreshold = 0.82f

    /** Release velocity above which a flick dismisses. */
    const val FlickVelocity = 0.38f

    /** Recent displacement that qualifies as a flick along with velocity. */
    val FlickDistance: Dp = 28.dp

    /** Translate ratio below which release settles back to open. */
    const val OpenThreshold = 0.18f

    /** Window for velocity sampling (ms). */
    const val VelocityWindowMs = 100L

    /** Edge margin excluded from gesture handling. */
    val EdgeGuard: Dp = 4.dp
}
