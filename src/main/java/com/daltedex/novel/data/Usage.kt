/*
 * Rolls daily UsageDay records up into a UsageSummary, estimates tokens from text when no real
 * count exists, and formats durations. summarizeUsage adds up every record for the totals. It
 * looks up today and the 30-day series through a map keyed by day, and uses the parsed date only
 * for the weekly total.
 */
package com.daltedex.novel.data

import java.time.LocalDate

/** 用一组每日记录汇总成统计结果（today 为「今天」的日期）；一周从周一算起。 */
fun summarizeUsage(days: List<UsageDay>, today: LocalDate = today()): UsageSummary {
    // When two records share a day key, the map keeps the last one, but the totals below still add
    // up every record.
    val byDay = days.associateBy { it.day }
    // Monday has value 1, so a Wednesday (value 3) steps back 2 days to reach Monday.
    val weekStart = today.minusDays((today.dayOfWeek.value - 1).toLong())
    var totalPrompt = 0L; var totalCompletion = 0L
    var totalCalls = 0; var totalEstimated = 0
    var totalMs = 0L; var weekMs = 0L
    days.forEach { d ->
        val date = parseDayKey(d.day)
        totalMs += d.activeMs
        totalCalls += d.aiCalls
        totalPrompt += d.promptTokens
        totalCompletion += d.completionTokens
        totalEstimated += d.estimatedCalls
        // A record whose key does not parse is left out of the week but still counts in the
        // totals.
        if (date != null && !date.isBefore(weekStart)) weekMs += d.activeMs
    }
    val todayRec = byDay[today.dayKey()]
    // Counting 29 down to 0 gives 30 keys, ordered from oldest to today.
    val recent = (29 downTo 0).map { daysAgo ->
        val key = today.minusDays(daysAgo.toLong()).dayKey()
        key to (byDay[key]?.activeMs ?: 0L)
    }
    return UsageSummary(
        todayMs = todayRec?.activeMs ?: 0L,
        weekMs = weekMs,
        totalMs = totalMs,
        todayCalls = todayRec?.aiCalls ?: 0,
        totalCalls = totalCalls,
        todayTokens = todayRec?.tokens ?: 0L,
        totalPromptTokens = totalPrompt,
        totalCompletionTokens = totalCompletion,
        estimatedCalls = totalEstimated,
        recent = recent,
    )
}

/**
 * token 估算（无官方接口时的兜底统计）：
 * - 汉字（中日韩统一表意/日文假名/韩文等）约 1 字 ≈ 1 token
 * - 其它非空白字符按约 4 个字母/数字/符号 ≈ 1 token 折算
 */
fun estimateTokens(text: String): Long {
    if (text.isEmpty()) return 0L
    var hangulCjk = 0L       // 汉字/假名等按 1 字 ≈ 1 token
    var latinLike = 0L       // 其它非空白字符
    for (c in text) {
        if (c.isWhitespace()) continue
        val code = c.code
        val isCjk = (code in 0x4E00..0x9FFF) ||   // 汉字
                    (code in 0x3400..0x4DBF) ||   // 扩展汉字
                    (code in 0x3040..0x30FF) ||   // 日文假名
                    (code in 0xAC00..0xD7AF)      // 韩文
        if (isCjk) hangulCjk++ else latinLike++
    }
    // Non-CJK characters are divided by four and rounded up, so "你好 abc" gives 2 + (3+3)/4 = 3.
    return hangulCjk + (latinLike + 3) / 4
}

/** 把毫秒数格式化成「Xh Ym」之类的短文本；不足一分钟按秒（至少 1 秒），非正数显示「—」。 */
fun durationLabel(ms: Long): String {
    if (ms <= 0) return "—"
    // Leftover seconds are dropped once there are minutes: 90000 ms is 90 s, which shows as "1
    // 分钟". 500 ms is 0 s, which shows as "1 秒".
    val total = ms / 1000
    val h = total / 3600
    val m = (total % 3600) / 60
    return when {
        h > 0 && m > 0 -> "${h}h ${m}m"
        h > 0 -> "${h}h"
        m > 0 -> "$m 分钟"
        else -> "${total.coerceAtLeast(1)} 秒"
    }
}
