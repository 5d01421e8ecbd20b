/*
 * Formats a past millisecond timestamp as a relative label in minutes, hours or days.
 */
package com.daltedex.novel.ui

import kotlin.ranges.coerceAtLeast

internal fun agoLabel(ms: Long, now: Long): String {
    if (ms <= 0) return ""
    // Future times count as zero minutes; 150 minutes truncates to 2 hours.
    val min = (now - ms).coerceAtLeast(0) / 60_000
    return when {
        min < 1 -> "刚刚"
        min < 60 -> "$min 分钟前"
        min < 1440 -> "${min / 60} 小时前"
        else -> "${min / 1440} 天前"
    }
}
