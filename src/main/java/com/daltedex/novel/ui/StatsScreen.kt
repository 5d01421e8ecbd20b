/*
 * Builds the writing statistics screen for one book from the book's own counters and its day log,
 * all taken against a single `today` value read on each recomposition. StatsScreen derives today's
 * words, the streak, the week total, a 0–100 progress percentage and a DayState, then passes them
 * to TodayCard, the 30-day WeatherChart, a grid of Readout cells and a ranked bar list of the
 * longest chapters. ProgressRing and WeatherChart draw straight onto a Canvas. `fmt` and
 * `shortWords` turn the integer counts into display strings.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.daltedex.novel.data.Book
import com.daltedex.novel.data.chapterLabel
import com.daltedex.novel.data.recentDays
import com.daltedex.novel.data.today
import com.daltedex.novel.data.wordsOn
import com.daltedex.novel.data.wordsThisWeek
import com.daltedex.novel.data.wordsToday
import com.daltedex.novel.data.liveStreak
import com.daltedex.novel.ui.theme.Accent
import com.daltedex.novel.ui.theme.controlSurface
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.InkFaint
import com.daltedex.novel.ui.theme.InkSoft
import com.daltedex.novel.ui.theme.Line
import com.daltedex.novel.ui.theme.LineFaint
import com.daltedex.novel.ui.theme.Paper
import com.daltedex.novel.ui.theme.PaperCard

import java.time.temporal.ChronoUnit

/**
 * 写作统计页：今日卡片、近 30 天天气图、读数和最长的几章。
 */

/** 默认每日目标。可在「设置 → 写作」改。 */
const val DefaultDailyTarget = 2000

/**
 * Hosts the whole screen, with a fixed header row above a scrolling body. Every figure shown here
 * is computed from `book` during composition; the only cached value is the 30-day window. `target`
 * sets the goal for the percentage, the status sentence and the chart's scale.
 */
@Composable
fun StatsScreen(
    book: Book,
    onBack: () -> Unit,
    target: Int = DefaultDailyTarget,
) {
    // Read on every recomposition, so once the screen recomposes after midnight the stats count
    // against the new day.
    val today = today()
    // These three reads all take the same `today`, so the card, the streak and the week total
    // always describe the same calendar day.
    val todayWords = book.wordsToday(today)
    val streak = book.liveStreak(today)
    val week = book.wordsThisWeek(today)
    // The divisor is forced to at least 1 so a zero target cannot divide by zero. The result is
    // cut to an integer and clamped, so 1500 words against 2000 gives 75, and 3000 words gives 100
    // rather than 150.
    val progress = (todayWords * 100f / target.coerceAtLeast(1))
        .toInt().coerceIn(0, 100)

    // Integer division, so 10,000 words over 3 chapters shows 3333. The empty check prevents a
    // division by zero on a book with no chapters.
    val avgChapter = if (book.chapters.isEmpty()) 0
        else book.words / book.chapters.size

    // 近 30 天的 (日期, 字数) 序列。
    val days = remember(book.dayLog, today) { book.dayLog.recentDays(30, today) }

    // 今天的状态。
    val dayState = when {
        todayWords > 0 -> DayState.Written(progress)
        book.wordsOn(today.minusDays(1)) > 0 -> DayState.Pending
        else -> {
            val lastWritten = days.lastOrNull { it.second > 0 }?.first
            if (lastWritten == null) DayState.Empty
            else DayState.Broken(
                ChronoUnit.DAYS.between(lastWritten, today).toInt()
            )
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Paper)
            .statusBarsPadding(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.Filled.ArrowBack, "返回")
            }
            Text(
                "${book.name} / 统计",
                modifier = Modifier.weight(1f),
                color = InkSoft,
                fontSize = 12.sp,
            )
        }

        // `weight(1f)` gives this column whatever height the header leaves, so only the body
        // scrolls while the back button stays put.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 40.dp),
        ) {
            // 今日状态卡
            TodayCard(
                todayWords = todayWords,
                yesterdayWords = book.wordsOn(today.minusDays(1)),
                state = dayState,
                pct = progress,
                target = target,
            )

            Spacer(Modifier.height(24.dp))

            // 近 30 天天气图。
            Text(
                "近 30 天",
                color = Ink,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(3.dp))
            Text(
                "一根柱是一天，高度是当天写的字数；虚线是目标 ${fmt(target)}。",
                color = InkFaint,
                fontSize = 10.5.sp,
            )
            Spacer(Modifier.height(12.dp))
            // Only the word counts are passed; the chart treats the list's last entry as today.
            WeatherChart(days.map { it.second }, target)
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth()) {
                Text(
                    "30 天前",
                    color = InkFaint,
                    fontSize = 10.5.sp,
                )
                Spacer(Modifier.weight(1f))
                Text(
                    "今天",
                    color = InkFaint,
                    fontSize = 10.5.sp,
                )
            }

            Spacer(Modifier.height(22.dp))

            // 读数。
            Row(Modifier.fillMaxWidth()) {
                Readout("$streak", "连续天数", modifier = Modifier.weight(1f))
                Readout(fmt(week), "本周", modifier = Modifier.weight(1f))
                Readout("${book.writingDays}", "开写天数", modifier = Modifier.weight(1f))
                Readout(fmt(avgChapter), "平均每章", modifier = Modifier.weight(1f))
            }
            Spacer(Modifier.height(10.dp))
            // The 2f spacer fills the width of the two missing cells, so this row's two readouts
            // line up under the first two columns of the four-cell row above.
            Row(Modifier.fillMaxWidth()) {
                Readout(shortWords(book.words), "本书累计", modifier = Modifier.weight(1f))
                Readout(fmt(book.longestChapterWords), "最长一章",
                    modifier = Modifier.weight(1f))
                Spacer(modifier = Modifier.weight(2f))
            }

            // 最长的几章，最多五章。
            if (book.chapters.size > 1) {
                Spacer(Modifier.height(26.dp))
                Text(
                    "最长的几章",
                    color = Ink,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.height(10.dp))
                // `sortedByDescending` is stable, so chapters with equal counts keep their book
                // order inside the top five.
                val top = book.chapters.sortedByDescending { it.words }.take(5)
                // The longest chapter sets the full bar width, held at least 1 so chapters with
                // zero words cannot cause a division by zero. With 4000 and 3000 words, the second
                // bar fills 0.75 of the track.
                val maxW = top.firstOrNull()?.words?.coerceAtLeast(1) ?: 1
                top.forEach { c ->
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            chapterLabel(book.chapterOrder(c.id)),
                            modifier = Modifier.width(58.dp),
                            color = InkSoft,
                            fontSize = 11.5.sp,
                            maxLines = 1,
                        )
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(8.dp)
                                .clip(RoundedCornerShape(3.dp))
                                .background(LineFaint),
                        ) {
                            // The inner box is drawn over the faint track at the chapter's share
                            // of the width, so the track shows how much is left.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth(c.words.toFloat() / maxW)
                                    .height(8.dp)
                                    .clip(RoundedCornerShape(3.dp))
                                    .background(
                                        Accent.copy(alpha = 0.72f)
                                    ),
                            )
                        }
                        Spacer(Modifier.width(10.dp))
                        Text(
                            fmt(c.words),
                            modifier = Modifier.width(46.dp),
                            color = InkFaint,
                            fontSize = 11.sp,
                        )
                    }
                }
            }

            Spacer(Modifier.height(26.dp))

            // 脚注：这些数字是怎么来的。
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .controlSurface(
                        shape = RoundedCornerShape(11.dp),
                        color = PaperCard,
                    )
                    .padding(13.dp),
            ) {
                Text(
                    "这些数字是怎么来的",
                    color = Ink,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "· 只数正文，大纲与设定的字不计入今日与累计。\n" +
                        "· 今日字数按每次落笔的净增量累加；删字会减回去，但不会减成负数。\n" +
                        "· 连续天数只在「今天确实写进了字」时推进，删字不算。\n" +
                        "· 从记下第一笔开始（老稿子没有历史天，气象图左半边会是空的）。\n" +
                        "· 每日目标 ${fmt(target)} 字，可以在「设置 → 写作」里改。",
                    color = InkFaint,
                    fontSize = 10.5.sp,
                    lineHeight = 17.sp,
                )
            }
        }
    }
}

// ─────────────── 今日状态 ───────────────

@Composable
private fun TodayCard(
    todayWords: Int,
    yesterdayWords: Int,
    state: DayState,
    pct: Int,
    target: Int,
) {
    // Used only to pick the tone of the status sentence; the colour of the number and the ring
    // comes from `dim`.
    val written = state is DayState.Written
    // Sets one colour shared by the big number and the ring: accent once something is written,
    // full ink while yesterday's writing is still fresh, and faint ink otherwise.
    val dim = when (state) {
        is DayState.Written -> Accent
        DayState.Pending -> Ink
        is DayState.Broken, DayState.Empty -> InkFaint
    }

    CardSurface(Modifier.fillMaxWidth(), 16.dp, 10.dp) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 18.dp, end = 18.dp, top = 18.dp, bottom = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "今日",
                    color = InkFaint,
                    fontSize = 11.sp,
                    letterSpacing = 1.sp,
                )
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(
                        fmt(todayWords),
                        color = dim,
                        fontSize = 46.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = (-1.5).sp,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "字",
                        color = InkFaint,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(bottom = 9.dp),
                    )
                }
                // Because `pct` reaches 100 only once `todayWords` reaches `target`, the surplus
                // figure in the first branch is never negative; for example, 2300 words against
                // 2000 reads as 300 over.
                Spacer(Modifier.height(6.dp))
                // 状态句。
                Text(
                    when (state) {
                        is DayState.Written -> if (pct >= 100) {
                            "今天已经写满目标，多写了 ${fmt(todayWords - target)} 字"
                        } else "还差 ${fmt(target - todayWords)} 字到目标"
                        DayState.Pending -> "今天还没动笔 · 昨天写了 ${fmt(yesterdayWords)} 字"
                        is DayState.Broken -> if (state.days <= 1)
                            "昨天也没写 —— 今天补上还来得及"
                            else "上一次动笔是 ${state.days} 天前"
                        DayState.Empty -> "还没有写作记录 —— 写下第一段就会开始记"
                    },
                    color = if (written) Accent.copy(alpha = 0.85f)
                        else InkSoft,
                    fontSize = 11.5.sp,
                    lineHeight = 17.sp,
                )
            }
            Spacer(Modifier.width(14.dp))
            ProgressRing(
                pct = pct,
                diameter = 62.dp,
                color = dim,
                track = Line,
            )
        }
    }
}

/**
 * Draws a circular progress gauge, with the percentage written at its centre.
 */
@Composable
private fun ProgressRing(
    pct: Int,
    diameter: Dp,
    color: Color,
    track: Color,
) {
    Box(
        Modifier.size(diameter),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            val stroke = 5.dp.toPx()
            val half = stroke / 2f
            // The arc box is inset by half the stroke on each side, so the 5dp stroke, which
            // straddles the arc path, stays inside the canvas instead of being clipped at the
            // edges.
            val w = size.width - stroke
            val h = size.height - stroke
            drawArc(
                color = track,
                startAngle = 0f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = Offset(half, half),
                size = Size(w, h),
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
            // The coloured arc starts at 12 o'clock (-90°) and runs clockwise; 75% sweeps 270°. At
            // 0% it is skipped, so only the grey track shows.
            if (pct > 0) {
                drawArc(
                    color = color,
                    startAngle = -90f,
                    sweepAngle = 360f * (pct / 100f),
                    useCenter = false,
                    topLeft = Offset(half, half),
                    size = Size(w, h),
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
            }
        }
        Text(
            "$pct%",
            color = color,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

// ─────────────── 天气图 ───────────────

/**
 * 天气图。每一根柱是一天，高度是当天写的字数。
 *
 * - 空天画一个 4dp 高的矮格；有字的天至少也有 4dp 高。
 * - 达到目标的天用 accent 85%，其余有字的天按高度在 45%–85% 之间上色，空天用 line 75%。
 * - 今天的格：有字时用 accent，没字时用 line。
 */
@Composable
private fun WeatherChart(days: List<Int>, target: Int) {
    val accentColor = Accent
    val lineColor = Line
    // Computed only to decide whether the target line is drawn; bar heights are scaled against the
    // target, not against this maximum.
    val maxVal = maxOf(days.maxOrNull() ?: 0, 1)
    // 尺：目标，至少 1。
    val scale = maxOf(target, 1)
    // 最大值达到目标的一半时才画目标线。
    val showTargetLine = maxVal >= target / 2

    Box(
        Modifier
            .fillMaxWidth()
            .height(96.dp),
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // Held at least 1 so an empty list cannot divide by zero; with 30 days, each bar is
            // (canvas width − 29 gaps of 3dp) / 30.
            val count = days.size.coerceAtLeast(1)
            val gap = 3.dp.toPx()
            val width = (size.width - gap * (count - 1)) / count
            // Bars stand on this baseline, 2dp above the canvas bottom.
            val maxH = size.height - 2.dp.toPx() // 底部留 2dp

            // 目标线，虚线。
            if (showTargetLine) {
                // Since `scale` equals the target whenever the target is positive, the ratio is 1
                // and the line sits at the top edge, the height a bar reaches on a day that meets
                // the target.
                val lineY = maxH * (1f - (target.toFloat() / scale).coerceIn(0f, 1f))
                drawLine(
                    color = accentColor.copy(alpha = 0.30f),
                    start = Offset(0f, lineY),
                    end = Offset(size.width, lineY),
                    strokeWidth = 1.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(
                        floatArrayOf(5.dp.toPx(), 4.dp.toPx())
                    ),
                )
            }

            days.forEachIndexed { i, w ->
                val pct = w.toFloat() / scale
                val clamped = pct.coerceIn(0f, 1f)
                // Days with no words get a fixed 4dp stub. Written days are their share of the
                // target, capped at full height and raised to at least 4dp. With maxH at 94dp and
                // a 2000 target, 1000 words is 47dp tall, while 50 words would be 2.35dp and is
                // raised to 4dp.
                val h = if (w <= 0) 4.dp.toPx()
                    else clamped.coerceAtLeast(4.dp.toPx() / maxH) * maxH
                val left = i * (width + gap)
                val isToday = i == days.lastIndex
                // Today is checked first, so it ignores the target rule. For other written days
                // below target, opacity rises with height; 1000 of 2000 words gives 0.45 + 0.5 ×
                // 0.40 = 0.65.
                val color = when {
                    isToday && w > 0 -> accentColor
                    isToday -> lineColor
                    w <= 0 -> lineColor.copy(alpha = 0.75f)
                    w >= target -> accentColor.copy(alpha = 0.85f)
                    else -> accentColor.copy(alpha = 0.45f + clamped * 0.40f)
                }
                val top = maxH - h
                // A corner radius of half the bar width rounds the bar's ends.
                drawRoundRect(
                    color = color,
                    topLeft = Offset(left, top),
                    size = Size(width, h),
                    cornerRadius = CornerRadius(width / 2),
                )
            }
        }
    }
}

/**
 * Renders one statistic as a large value over a small caption; callers pass a weighted modifier so
 * several readouts share a row evenly.
 */
@Composable
private fun Readout(value: String, label: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier) {
        Text(
            value,
            color = Ink,
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.height(3.dp))
        Text(
            label,
            color = InkFaint,
            fontSize = 10.5.sp,
        )
    }
}

/** 千分位。`1234` -> "1,234"。 */
fun fmt(n: Int): String {
    // Walks the digits from the last one, appending a comma after every third digit unless the
    // first digit has been reached, then reverses the whole string; 1234567 becomes "1,234,567".
    val s = n.toString()
    if (s.length <= 3) return s
    val sb = StringBuilder()
    var c = 0
    for (i in s.lastIndex downTo 0) {
        sb.append(s[i])
        c++
        if (c % 3 == 0 && i > 0) sb.append(',')
    }
    return sb.reverse().toString()
}

/** 数太大（一万以上）缩成 "1.2万"。不满万直接写精确数。 */
private fun shortWords(n: Int): String {
    if (n < 10_000) return n.toString()
    // Integer division first drops everything below the thousands, so the figure is truncated
    // rather than rounded: 123,456 becomes 12.3, 19,999 becomes 1.9, and 10,000 prints as "1.0万".
    val v = n / 1000 / 10.0
    return "${v}万"
}
