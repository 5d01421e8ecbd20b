package com.daltedex.novel.ui

import com.daltedex.novel.data.Book
import com.daltedex.novel.data.dayKey
import com.daltedex.novel.data.recentDays
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

class StatsScreenTest {
    @Test
    fun heatmapHasThirtyDaysEndingToday() {
        val today = LocalDate.of(2026, 3, 1)
        val book = Book("b", "书", dayLog = mapOf(
            today.dayKey() to 120,
            today.minusDays(1).dayKey() to 80,      // 2月28日: across the month end
            today.minusDays(29).dayKey() to 5,      // first bar
            today.minusDays(30).dayKey() to 999,    // one day too old
        ))
        // The same series StatsScreen hands to WeatherChart: oldest first, the last bar is today.
        val days = book.dayLog.recentDays(30, today)
        assertEquals(30, days.size)
        assertEquals(today.minusDays(29), days.first().first)
        assertEquals(today, days.last().first)
        assertEquals(LocalDate.of(2026, 2, 28), days[28].first)
        val counts = days.map { it.second }
        assertEquals(listOf(5) + List(27) { 0 } + listOf(80, 120), counts)
    }
}
