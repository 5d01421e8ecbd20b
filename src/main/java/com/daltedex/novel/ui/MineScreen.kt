/*
 * Builds the "我的" profile page from the book list plus account and update flags, and sends every
 * tap back through the callbacks it is given. MineScreen derives a day log once per book list and
 * reads today's words, the streak, this week's words and a 14-day series from it. It hands those
 * figures to WritingCard, which works out the goal ratio and draws RecentBars for the series. The
 * page has a fixed top bar and a scrolling column below it: the account card, the stats card,
 * grouped setting rows and BrandFooter. It holds no state of its own apart from the remembered log
 * and series.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.R
import com.daltedex.novel.data.Book
import com.daltedex.novel.data.globalDayLog
import com.daltedex.novel.data.liveStreak
import com.daltedex.novel.data.recentDays
import com.daltedex.novel.data.today
import com.daltedex.novel.data.wordsThisWeek
import com.daltedex.novel.data.wordsToday
import com.daltedex.novel.ui.theme.*
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Month and day without zero padding, so a single-digit month or day shows as one digit; monthDay
 * uses it for the left label under the bars.
 */
private val MonthDay = DateTimeFormatter.ofPattern("M/d")

/** 「我的」页：账号、写作统计、在写、数据与应用入口。 */
@Composable
fun MineScreen(
    books: List<Book>,
    dailyTarget: Int = DefaultDailyTarget,
    currentBook: Book?,
    hasUpdate: Boolean,
    versionName: String,
    onOpenBook: (String) -> Unit,
    onOpenSettings: () -> Unit,
    onOpenTrash: () -> Unit = {},
    onOpenTimeline: () -> Unit = {},
    accountEmail: String? = null,
    accountNo: String = "",
    accountKind: String = "",
    accountTier: String = "",
    onOpenLogin: () -> Unit = {},
    onOpenMember: () -> Unit = {},
    onOpenStats: () -> Unit = {},
    onNotify: (String) -> Unit,
) {
    // Read on every recomposition, so once the screen recomposes after midnight the stats count
    // against the new day.
    val date = today()
    // The log is rebuilt only when the books list differs from the previous one; other
    // recompositions reuse it.
    val log = remember(books) { globalDayLog(books) }
    // The streak and today's words are not remembered, so they are recomputed from the cached log
    // on each recomposition.
    val todayWords = log.wordsToday(date)
    val streak = log.liveStreak(date)
    // The total counts every book, finished ones included, while the active count below keeps only
    // books whose done flag is false.
    val totalWords = books.sumOf { it.words }
    val activeBooks = books.count { !it.done }
    // The series is keyed on the date as well as the log, so a new day yields a new window even
    // when no book changed.
    val recent = remember(log, date) { log.recentDays(14, date) }
    // These are the 14-day totals: sum14 adds every day's words and days14 counts only days above
    // zero. For example, daily words of 0, 300, 0 and 900 give sum14 1200 and days14 2.
    val sum14 = recent.sumOf { it.second }
    val days14 = recent.count { it.second > 0 }

    // The page is capped at ReadableWidth and fills the height, so the weighted scroll column
    // below gets all the height the top bar leaves.
    Column(
        Modifier
            .widthIn(max = ReadableWidth)
            .fillMaxHeight()
            .then(pageBackground(PaperSink)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 顶栏：标题 + 设置入口（有新版本时带红点）。
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 22.dp, top = 10.dp, end = 16.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("我的", color = Ink, fontSize = 24.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.3).sp)
            // The weighted spacer pushes the settings button to the far end of the title row.
            Spacer(Modifier.weight(1f))
            Box(
                Modifier.size(38.dp).clip(RoundedCornerShape(10.dp))
                    .pressable(0.94f, onClick = onOpenSettings),
                contentAlignment = Alignment.Center,
            ) {
                LeziIcon("slider", 21.dp, InkSoft, 1.5f)
                // The 7dp dot is drawn only when hasUpdate is true, inset from the button's
                // top-right corner.
                if (hasUpdate) {
                    Box(
                        Modifier.align(Alignment.TopEnd).offset(x = (-7).dp, y = 7.dp)
                            .size(7.dp).clip(CircleShape).background(Accent),
                    )
                }
            }
        }

        // weight(1f) gives the scroll area the height left under the top bar, and the bottom
        // padding leaves 130dp of empty space after the footer.
        Column(
            Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())
                .padding(bottom = 130.dp),
        ) {
            // 账号卡：账号 + 初创编号 + 会员状态。
            RiseIn(0) {
                Box(
                    Modifier.padding(horizontal = 16.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // A non-null email alone selects the member card; the number, kind and tier
                    // strings are passed as they are, even when left at their empty defaults.
                    if (accountEmail != null) {
                        MemberCard(
                            accountNo,
                            accountKind,
                            accountTier,
                            true,
                            "查看特权",
                            onOpenMember,
                        )
                    } else {
                        SignInCard(
                            "登录，领取你的初创编号",
                            "只绑定编号；写作和 AI 都不用等它",
                            "登录",
                            onOpenLogin,
                        )
                    }
                }
                // 写作统计：整张可点，直开统计页。
                Spacer(Modifier.height(12.dp))
                WritingCard(
                    todayWords = todayWords,
                    streak = streak,
                    totalWords = totalWords,
                    weekWords = log.wordsThisWeek(date),
                    recent = recent,
                    sum14 = sum14,
                    days14 = days14,
                    target = dailyTarget,
                    onClick = onOpenStats,
                )
            }

            // ① 在写 = 当前作品 + 作品数。
            RiseIn(1) {
                FoldGroup(
                    "在写",
                    "${books.size} 部 · 连载中 $activeBooks 部",
                    true,
                ) {
                    SetRow(
                        "当前作品",
                        value = currentBook?.name ?: "还没有作品",
                        icon = "book",
                        onClick = { currentBook?.let { onOpenBook(it.id) } },
                    )
                    SetRow(
                        "作品数 / 连载中",
                        value = "${books.size} 部 / $activeBooks 部",
                        showChev = true,
                        icon = "chart",
                        onClick = { onNotify("作品列表在书架页") },
                    )
                }
            }

            // ② 数据：回收站与本机时间线。
            RiseIn(2) {
                GroupTitle("数据")
                CardBlock {
                    SetRow("回收站", value = "可还原", icon = "trash", onClick = onOpenTrash)
                    SetRow("时间线索", value = "本机快照", showChev = true, icon = "clock", onClick = onOpenTimeline)
                }
            }

            // ③ 应用 = 设置入口 + 落款。
            RiseIn(3) {
                GroupTitle("应用")
                CardBlock {
                    // Both the value text and its accent colour follow hasUpdate, matching the red
                    // dot on the top-bar button.
                    SetRow(
                        "设置",
                        value = if (hasUpdate) "有新版本可更新" else "外观 · 正文 · 数据 · 关于",
                        showChev = true,
                        onClick = onOpenSettings,
                        icon = "gear",
                        valueAccent = hasUpdate,
                    )
                }
                // The footer sits inside the last RiseIn block, so it animates with the app group.
                BrandFooter(versionName = versionName)
            }
        }
    }
}

/** 我的页底落款：品牌字标 + 版本号 + 官网。 */
@Composable
private fun BrandFooter(versionName: String) {
    Column(
        Modifier.fillMaxWidth().padding(top = 26.dp, bottom = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 字标随页面 ink 着色。
        Image(
            painter = painterResource(R.drawable.lezi_wordmark),
            contentDescription = "乐子小说",
            modifier = Modifier.width(104.dp),
            colorFilter = ColorFilter.tint(Ink),
        )
        // The version line and its spacer appear only for a non-blank versionName.
        if (versionName.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            Text(
                "v$versionName · 内测版",
                color = InkFaint,
                fontSize = 10.5.sp,
                letterSpacing = 0.2.sp,
            )
        }
        Spacer(Modifier.height(8.dp))
        // 官网：文字链，点开打开站点。
        val ctx = LocalContext.current
        Text(
            Web.home.removePrefix("https://"),
            Modifier.clip(RoundedCornerShape(6.dp))
                .clickable(onClick = { Web.open(ctx) })
                .padding(horizontal = 6.dp, vertical = 3.dp),
            color = Accent.copy(alpha = 0.85f),
            fontSize = 10.5.sp,
            letterSpacing = 0.2.sp,
        )
    }
}

/**
 * 写作统计卡：今日字数与目标进度、三格小计、最近 14 天日柱。
 * 整卡一个可点区域。
 */
@Composable
private fun WritingCard(
    todayWords: Int,
    streak: Int,
    totalWords: Int,
    weekWords: Int,
    recent: List<Pair<LocalDate, Int>>,
    sum14: Int,
    days14: Int,
    target: Int = DefaultDailyTarget,
    onClick: () -> Unit,
) {
    // 今日达成比（0–100）。
    val ratio = (todayWords * 100f / target.coerceAtLeast(1)).toInt().coerceIn(0, 100)
    // The ratio above divides by a target of at least 1, so a zero target cannot divide by zero.
    // It is then clamped to 0–100: 1500 of 2000 gives 75, and 2600 of 2000 gives 130, which is
    // clamped to 100. The surface and pressDim come before the inner padding, so the whole card,
    // padding included, reacts to the press.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .controlSurface(RoundedCornerShape(10.dp), PaperCard)
            .pressDim(onClick = onClick)
            .padding(16.dp),
    ) {
        // 大号今日字数 + 目标达成百分比（达标时转 accent，否则 inkFaint）。
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                fmt(todayWords),
                color = Ink,
                fontSize = 34.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = (-0.5).sp,
            )
            Spacer(Modifier.width(8.dp))
            Text("字", color = InkFaint, fontSize = 12.sp, modifier = Modifier.padding(bottom = 6.dp))
            Spacer(Modifier.weight(1f))
            // Because ratio is clamped, the accent colour appears exactly when ratio equals 100.
            Text(
                "$ratio%",
                color = if (ratio >= 100) Accent else InkFaint,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(bottom = 5.dp),
            )
        }
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("今日字数 · 目标 ${fmt(target)}", color = InkFaint, fontSize = 11.sp)
            Spacer(Modifier.weight(1f))
            Text("看统计", color = InkFaint, fontSize = 11.sp)
            Spacer(Modifier.width(2.dp))
            LeziIcon("chev", 11.dp, InkFaint)
        }
        // 目标进度条
        Spacer(Modifier.height(10.dp))
        Box(
            Modifier.fillMaxWidth().height(5.dp).clip(RoundedCornerShape(99.dp)).background(LineFaint),
            contentAlignment = Alignment.TopStart,
        ) {
            // The filled width is ratio / 100 of the track, so 75 fills three quarters; the extra
            // clamp keeps the fraction within 0 to 1.
            Box(
                Modifier.fillMaxWidth((ratio / 100f).coerceIn(0f, 1f)).height(5.dp).clip(RoundedCornerShape(99.dp))
                    .background(Accent),
            )
        }
        Spacer(Modifier.height(16.dp))
        // 三格小计。本周从周一起算。
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Equal weights give the three cells the same width, with fixed 1dp dividers between
            // them.
            StatCell(streak.toString(), "连续天数", Modifier.weight(1f))
            CellDivider()
            StatCell(fmt(totalWords), "全部作品累计", Modifier.weight(1f))
            CellDivider()
            StatCell(fmt(weekWords), "本周（周一起）", Modifier.weight(1f))
        }
        // 最近 14 天概况
        Spacer(Modifier.height(20.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("最近 14 天", color = Ink, fontSize = 11.5.sp)
            Spacer(Modifier.weight(1f))
            // The daily average uses integer division over writing days only, for example 1250 / 3
            // = 416. The days14 check guards against dividing by zero.
            Text(
                if (days14 > 0) "写了 $days14 天 · 日均 ${fmt(sum14 / days14)} 字"
                else "这半个月还没落笔",
                color = InkFaint,
                fontSize = 10.5.sp,
            )
        }
        // 日柱，下方标起止日期。
        Spacer(Modifier.height(9.dp))
        RecentBars(recent)
        Spacer(Modifier.height(7.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // The left label is the first entry's date, or empty if the series is empty; the right
            // label is fixed text and is not read from the list.
            Text(monthDay(recent.firstOrNull()?.first), color = InkFaint, fontSize = 10.sp)
            Spacer(Modifier.weight(1f))
            Text("今天", color = InkFaint, fontSize = 10.sp)
        }
        Spacer(Modifier.height(5.dp))
        Text(
            "深色是今天。只数正文 —— 大纲与设定的字不计入。",
            color = InkFaint,
            fontSize = 10.sp,
            lineHeight = 15.sp,
        )
    }
}

/** 日柱：最后一天用 accent，其余有字的用 42% accent，0 字为最矮的 lineFaint 底。 */
@Composable
private fun RecentBars(days: List<Pair<LocalDate, Int>>) {
    // The tallest day sets the scale, and it is raised to at least 1 (or defaults to 1 for an
    // empty list), so the division below never divides by zero.
    val maxWords = days.maxOfOrNull { it.second }?.coerceAtLeast(1) ?: 1
    // The row is 58dp tall and aligned to the bottom, so bars grow upward. Bar heights follow this
    // rule: with a maximum of 1200, a 300-word day gets 56 × 0.25 = 14dp, a 10-word day gets
    // 0.47dp raised to 6dp, and a zero day gets 2dp.
    Row(
        Modifier.fillMaxWidth().height(58.dp),
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // For an empty list this is -1, so no bar takes the full accent.
        val last = days.lastIndex
        days.forEachIndexed { index, (_, words) ->
            Box(
                Modifier
                    .weight(1f)
                    .height(
                        if (words <= 0) 2.dp
                        else (56.dp * (words.toFloat() / maxWords)).coerceAtLeast(6.dp),
                    )
                    .clip(RoundedCornerShape(3.dp))
                    .background(
                        when {
                            // The zero-word check comes first, so even the last bar shows the
                            // faint colour when it has no words.
                            words <= 0 -> LineFaint
                            index == last -> Accent
                            else -> Accent.copy(alpha = 0.42f)
                        },
                    ),
            )
        }
    }
}

/**
 * Shows a value above its label, centred, with each clipped to one line so long numbers cannot
 * wrap the row.
 */
@Composable
private fun StatCell(value: String, label: String, modifier: Modifier = Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = Ink, fontSize = 17.sp, fontWeight = FontWeight.Medium, maxLines = 1)
        Spacer(Modifier.height(4.dp))
        Text(label, color = InkFaint, fontSize = 10.5.sp, maxLines = 1)
    }
}

/**
 * A 1dp by 26dp vertical rule used between stat cells.
 */
@Composable
private fun CellDivider() {
    Box(Modifier.width(1.dp).height(26.dp).background(LineFaint))
}

/**
 * A null date yields an empty string, and any other date is formatted with MonthDay.
 */
private fun monthDay(d: LocalDate?): String = d?.format(MonthDay) ?: ""
