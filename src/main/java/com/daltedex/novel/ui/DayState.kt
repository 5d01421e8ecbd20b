/*
 * Sealed set of per-day states; Written carries pct and Broken carries a days count.
 */
package com.daltedex.novel.ui

internal sealed interface DayState {
    data object Pending : DayState

    data class Written(
        val pct: Int,
    ) : DayState

    data class Broken(
        val days: Int,
    ) : DayState

    data object Empty : DayState
}
