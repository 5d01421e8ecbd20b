/*
 * Keeps a per-day word-count log keyed by ISO date strings and derives today, week, streak,
 * heatmap and recent-days figures from it. noteEdit adds a delta to today's entry, trims old keys
 * and stores a recomputed streak on the returned Book copy. The Map extensions repeat the same
 * readers over a log that globalDayLog sums across books.
 */
package com.daltedex.novel.data

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit

/**
 * 每日码字日志：把"今天写了多少字"按日期登记，并从中派生 连续天数 / 热力日历 / 周统计。
 *
 * 日期以 ISO 字符串（yyyy-MM-dd）为键存在 [Book.dayLog]，用 java.time 做日期运算。
 */

/** 保留最近多少天的日志，避免无限膨胀。 */
const val LogKeepDays = 400

private val DayKeyFormatter = DateTimeFormatter.ISO_LOCAL_DATE

/**
 * Keys use the same ISO format that LocalDate.parse reads by default, so keys round-trip.
 */
fun LocalDate.dayKey(): String = format(DayKeyFormatter)
fun today(): LocalDate = LocalDate.now()

/**
 * Blank or malformed keys give null instead of throwing.
 */
fun parseDayKey(key: String): LocalDate? =
    try { if (key.isBlank()) null else LocalDate.parse(key) } catch (_: DateTimeParseException) { null }

// ─── 读取 ───

fun Book.wordsOn(day: LocalDate): Int = dayLog[day.dayKey()] ?: 0

/** 今日码字数。 */
fun Book.wordsToday(today: LocalDate = today()): Int = wordsOn(today)

/**
 * 记录一次字数变化到 [today] 当天，并刷新 连续天数 / 热力图。
 */
fun Book.noteEdit(delta: Int, today: LocalDate = today()): Book {
    // A zero delta returns the same instance, leaving updatedAt and streak untouched.
    if (delta == 0) return this
    val key = today.dayKey()
    // Clamped so a day never goes negative: 100 stored plus a delta of -250 stores 0.
    val newVal = ((dayLog[key] ?: 0) + delta).coerceAtLeast(0)
    // The new entry is merged before pruning so the streak below sees today's value.
    val prune = pruneLog(dayLog + (key to newVal), today)
    return copy(
        dayLog = prune,
        todayWords = newVal,
        wordsDate = key,
        streak = streakOf(prune, today),
        lastActiveDate = if (delta > 0) key else lastActiveDate,
        updatedAt = System.currentTimeMillis(),
    )
}

/** 只保留近 [LogKeepDays] 天。 */
private fun pruneLog(log: Map<String, Int>, today: LocalDate): Map<String, Int> {
    // Up to the limit nothing is filtered, even entries older than the cutoff.
    if (log.size <= LogKeepDays) return log
    val cutoff = today.minusDays(LogKeepDays.toLong()).dayKey()
    // String comparison works because ISO keys sort like dates; the cutoff day itself is kept.
    return log.filter { it.key >= cutoff }
}

/**
 * 热力图数据：最近 [weeks] 周的每日等级 0-4（0=无写作）。
 * 返回行主序（7 行=周几，列=周），长度 7*[weeks]。
 */
fun Book.heatLevels(today: LocalDate = today(), weeks: Int = 13): List<Int> {
    // 对齐到本周一，保证每列是完整一周（周一→周日）
    val mondayThisWeek = today.minusDays((today.dayOfWeek.value - 1).toLong())
    // With weeks=13 the grid starts twelve Mondays before this week's Monday.
    val start = mondayThisWeek.minusWeeks((weeks - 1).toLong())
    val out = ArrayList<Int>(weeks * 7)
    for (row in 0 until 7) {           // row 0=周一 … 6=周日
        for (col in 0 until weeks) {   // col 0=最早一周
            val day = start.plusWeeks(col.toLong()).plusDays(row.toLong())
            // Days later this week than today are padded with level 0 rather than looked up.
            out += if (day.isAfter(today)) 0 else heatLevel(wordsOn(day))
        }
    }
    return out
}

/** 本周（周一起）码字数。 */
fun Book.wordsThisWeek(today: LocalDate = today()): Int {
    // ISO dayOfWeek is 1 for Monday, so a Thursday steps back three days.
    val monday = today.minusDays((today.dayOfWeek.value - 1).toLong())
    var sum = 0
    for (i in 0 until 7) sum += wordsOn(monday.plusDays(i.toLong()))
    return sum
}

/** 从 [dayLog] 现场计算连续写作天数（不落库）。 */
fun Book.liveStreak(today: LocalDate = today()): Int = streakOf(dayLog, today)

/** 分级阈值（字数 → 0-4），供热力图 / 日历格子着色。 */
private fun heatLevel(words: Int): Int = when {
    // Missing or nonpositive counts map to 0; 500 words gives level 2.
    words <= 0 -> 0
    words < 300 -> 1
    words < 800 -> 2
    words < 2000 -> 3
    else -> 4
}

/** 计算截至 [today] 的连续写作天数，最多回溯 [LogKeepDays] 天。 */
private fun streakOf(log: Map<String, Int>, today: LocalDate): Int {
    // 从今天起找到最近一个有字的日子（今天允许未写，不立刻断）
    var day = today
    var guard = 0
    while (guard++ < LogKeepDays && (log[day.dayKey()] ?: 0) <= 0) day = day.minusDays(1)
    if ((log[day.dayKey()] ?: 0) <= 0) return 0
    // The latest writing day must be today or yesterday: an entry two days ago with nothing since
    // returns 0.
    if (ChronoUnit.DAYS.between(day, today) > 1) return 0   // 中间断了一天 → streak 已断
    var s = 0
    // Entries 0, 1 and 2 days ago positive and 3 days ago empty gives 3.
    while (s < LogKeepDays && (log[day.dayKey()] ?: 0) > 0) { s++; day = day.minusDays(1) }
    return s
}

// ─── 全局聚合（所有书合计） ───
// 跨所有书把日志相加后复用单本的 streakOf 逻辑。

/** 把多本书的每日字数累加成一张合计日志。 */
fun globalDayLog(books: List<Book>): Map<String, Int> {
    val acc = HashMap<String, Int>()
    // Dates present in any book appear once, holding their total.
    for (b in books) for ((k, v) in b.dayLog) acc[k] = (acc[k] ?: 0) + v
    return acc
}

fun Map<String, Int>.wordsOn(day: LocalDate): Int = this[day.dayKey()] ?: 0
fun Map<String, Int>.wordsToday(today: LocalDate = today()): Int = wordsOn(today)
fun Map<String, Int>.wordsThisWeek(today: LocalDate = today()): Int {
    val monday = today.minusDays((today.dayOfWeek.value - 1).toLong())
    var sum = 0
    for (i in 0 until 7) sum += wordsOn(monday.plusDays(i.toLong()))
    return sum
}
/**
 * Reuses the per-book streak rule on the summed log, so writing in any book keeps the combined
 * streak alive.
 */
fun Map<String, Int>.liveStreak(today: LocalDate = today()): Int = streakOf(this, today)

/** 合计日志里至少有一字的天数。 */
fun Map<String, Int>.writingDays(): Int = if (isEmpty()) 0 else count { it.value > 0 }

/** 最近 [days] 天的 (日期, 字数)，按时间升序。 */
fun Map<String, Int>.recentDays(days: Int = 14, today: LocalDate = today()): List<Pair<LocalDate, Int>> =
    (days - 1 downTo 0).map { off -> val d = today.minusDays(off.toLong()); d to wordsOn(d) }
