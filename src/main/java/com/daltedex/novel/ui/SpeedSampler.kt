package com.daltedex.novel.ui

/** Rolling speed estimate from the latest (time, position) samples (at most 12 kept).
 *  [speed] compares the newest sample with the oldest one taken within the last 100 ms,
 *  and is 0 when there is no such pair. */
class SpeedSampler {
    private val samples = ArrayDeque<Pair<Long, Float>>()
    fun add(t: Long, x: Float) { samples.addLast(t to x); while (samples.size > 12) samples.removeFirst() }
    fun speed(now: Long): Float {
        val oldest = samples.firstOrNull { now - it.first <= 100L } ?: return 0f
        val newest = samples.lastOrNull() ?: return 0f
        val dt = newest.first - oldest.first
        // Units are position per millisecond, so 30 over 15 ms gives 2.0. Equal timestamps give 0
        // instead of dividing by zero.
        return if (dt > 0) (newest.second - oldest.second) / dt else 0f
    }
}
