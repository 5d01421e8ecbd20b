/*
 * Shows the usage ledger from a ready-made UsageSummary and a list of UsageDay records, and calls
 * onTickUsage once when the page enters composition. The page has four blocks: today's three
 * figures, a bar per entry of summary.recent, lifetime totals, and one line per day with activity.
 * tokenLabel turns counts into short text, for example 1234 into "1,234" and 12345 into "1.2 万".
 * LedgerFigure and LedgerLine are the two cell layouts the blocks share.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.data.UsageDay
import com.daltedex.novel.data.UsageSummary
import com.daltedex.novel.data.durationLabel
import com.daltedex.novel.ui.theme.Accent
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.InkFaint
import com.daltedex.novel.ui.theme.InkSoft
import com.daltedex.novel.ui.theme.LineFaint
import com.daltedex.novel.ui.theme.PaperSink
import com.daltedex.novel.ui.theme.pageBackground

/**
 * 使用账本：在应用里待了多久、叫了几次 AI、花了多少 token。
 * 没有真实用量的调用按字数估算，单独记一个数。
 */
@Composable
fun UsageLedgerScreen(
    usageSummary: UsageSummary,
    usageDays: List<UsageDay>,
    onBack: () -> Unit,
    onTickUsage: () -> Unit,
) {
    // Folds the time spent so far into today's record, so the page opens on current numbers.
    LaunchedEffect(Unit) { onTickUsage() }
    val s = usageSummary
    // Newest day first; days with nothing recorded are left out.
    val days = remember(usageDays) {
        // day is compared as a string, so newest-first holds only while day strings sort the same
        // way as the dates they name.
        usageDays.filter { it.activeMs > 0 || it.aiCalls > 0 }.sortedByDescending { it.day }
    }

    Column(
        Modifier.widthIn(max = ReadableWidth).fillMaxHeight()
            .then(pageBackground(PaperSink))
            .statusBarsPadding(),
    ) {
        SettingsTopBar(onBack, "使用账本")
        Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(bottom = 36.dp)) {
            // 今天
            GroupTitle("今天", top = 8.dp)
            CardBlock {
                CardPad {
                    Row {
                        // Each figure has weight(1f), so the three share the row in equal thirds
                        // whatever their text length.
                        LedgerFigure(durationLabel(s.todayMs), "在用时长", Modifier.weight(1f))
                        LedgerFigure("${s.todayCalls}", "AI 调用", Modifier.weight(1f))
                        LedgerFigure(tokenLabel(s.todayTokens), "token", Modifier.weight(1f))
                    }
                }
            }

            // 近 30 天的在用时长
            GroupTitle("近 30 天")
            CardBlock {
                CardPad {
                    // max is the longest time in recent, but never below 1, and it is 1 when
                    // recent is empty, so the division below never divides by zero.
                    val max = s.recent.maxOfOrNull { it.second }?.coerceAtLeast(1L) ?: 1L
                    Row(
                        Modifier.fillMaxWidth().height(64.dp),
                        horizontalArrangement = Arrangement.spacedBy(2.dp),
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        // The index is kept only to find the last entry, which is drawn in the
                        // accent colour.
                        s.recent.forEachIndexed { i, (_, ms) ->
                            // A day with any time gets at least a sliver, so it reads apart from
                            // an empty day.
                            val frac = if (ms <= 0) 0f else (ms.toFloat() / max).coerceIn(0.06f, 1f)
                            // With max = 3_600_000, a day of 60_000 ms gives about 0.017, which is
                            // raised to 0.06. An empty day gets frac 0, then the 0.02 floor, so it
                            // still shows as a faint LineFaint stub.
                            Box(
                                Modifier.weight(1f).fillMaxHeight(frac.coerceAtLeast(0.02f))
                                    .clip(RoundedCornerShape(2.dp))
                                    .background(if (ms <= 0) LineFaint else if (i == s.recent.lastIndex) Accent else InkFaint),
                            )
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    Text("本周 ${durationLabel(s.weekMs)} · 累计 ${durationLabel(s.totalMs)}", color = InkFaint, fontSize = 11.sp)
                }
            }

            // 累计
            GroupTitle("累计")
            CardBlock {
                // These lines read the lifetime totals from the summary, not from the filtered
                // days list.
                LedgerLine("AI 调用", "${s.totalCalls} 次")
                LedgerLine("输入（提示词）", tokenLabel(s.totalPromptTokens))
                LedgerLine("输出（生成内容）", tokenLabel(s.totalCompletionTokens))
                LedgerLine("合计", tokenLabel(s.totalTokens))
                LedgerLine("其中按字数估算", "${s.estimatedCalls} 次", last = true)
            }
            CardNote("有的通道不回报真实用量，这些调用按字数估：一个汉字约 1 token，其他字符约 4 个算 1 token。")

            // 逐日
            GroupTitle("逐日")
            CardBlock {
                // With no days, only this placeholder is drawn; the loop below adds nothing.
                if (days.isEmpty()) {
                    CardPad { Text("还没有记录。", color = InkFaint, fontSize = 12.5.sp) }
                }
                days.forEachIndexed { i, d ->
                    LedgerLine(
                        d.day,
                        buildString {
                            // A day reads like "1 小时 · 3 次 · 1.2 万（估 1）". The call count always
                            // shows, even at 0; the token and estimate parts appear only when
                            // above zero.
                            append(durationLabel(d.activeMs))
                            append(" · ").append(d.aiCalls).append(" 次")
                            if (d.tokens > 0) append(" · ").append(tokenLabel(d.tokens))
                            if (d.estimatedCalls > 0) append("（估 ").append(d.estimatedCalls).append("）")
                        },
                        last = i == days.lastIndex,
                    )
                }
            }
        }
    }
}

/** 1234 → 1,234；一万以上写成「1.2 万」。 */
private fun tokenLabel(n: Long): String =
    if (n >= 10_000) "${"%.1f".format(n / 10_000.0)} 万" else "%,d".format(n)

/**
 * A large value over a small caption; maxLines = 1 keeps a long value from wrapping under its
 * neighbours.
 */
@Composable
private fun LedgerFigure(value: String, label: String, modifier: Modifier = Modifier) {
    Column(modifier) {
        Text(value, color = Ink, fontSize = 19.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        Spacer(Modifier.height(3.dp))
        Text(label, color = InkFaint, fontSize = 10.5.sp)
    }
}

/**
 * The label takes the free width and the value sits at the right; every line except the last is
 * followed by a divider.
 */
@Composable
private fun LedgerLine(label: String, value: String, last: Boolean = false) {
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 46.dp).padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, Modifier.weight(1f), color = Ink, fontSize = 13.5.sp)
            Text(value, color = InkSoft, fontSize = 12.5.sp)
        }
        if (!last) CardDivider()
    }
}
