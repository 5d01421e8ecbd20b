/*
 * Renders a bottom-sheet panel for choosing the body font and the text-size multiplier, with a
 * sample paragraph under the choices. The sheet holds no state of its own: it draws the current
 * prefs and hands any change back through onPrefsChange as a new ReadingPrefs, which the caller
 * must store and pass back for the highlight to move. Label and Choice are layout helpers that
 * keep the headings and the pills looking the same in both rows.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.data.BodyFont
import com.daltedex.novel.data.ReaderScale
import com.daltedex.novel.data.ReadingPrefs
import com.daltedex.novel.ui.theme.GlassSurface
import com.daltedex.novel.ui.theme.Accent
import com.daltedex.novel.ui.theme.bodyTextStyle
import com.daltedex.novel.ui.theme.controlSurface
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.InkFaint
import com.daltedex.novel.ui.theme.InkSoft
import com.daltedex.novel.ui.theme.Line
import com.daltedex.novel.ui.theme.LineFaint
import com.daltedex.novel.ui.theme.OnAccent
import com.daltedex.novel.ui.theme.PaperCard
import com.daltedex.novel.ui.theme.PaperSink

/**
 * 写作偏好：正文字体 + 字号倍率。
 * 观感：两排胶囊 + 下方实时预览。
 */
@Composable
fun SettingsSheet(
    prefs: ReadingPrefs,
    onPrefsChange: (ReadingPrefs) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The sheet takes 72% of the height its parent offers, and only its top corners are rounded so
    // it sits flush against the bottom edge.
    GlassSurface(
        shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
        color = PaperCard,
        modifier = modifier.fillMaxWidth().fillMaxHeight(0.72f),
    ) {
        Column(Modifier.fillMaxWidth()) {
            // 抓手
            Box(Modifier.fillMaxWidth().padding(top = 9.dp, bottom = 4.dp), contentAlignment = Alignment.Center) {
                // The 99dp corner radius is far more than half of the 4dp height, so the handle is
                // drawn as a fully rounded bar spanning 10% of the width.
                Box(Modifier.height(4.dp).fillMaxWidth(0.10f).clip(RoundedCornerShape(99.dp)).background(Line))
            }
            // 标题行
            Row(
                Modifier.fillMaxWidth().padding(start = 18.dp, end = 18.dp, bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the title take the leftover width, which pushes the close button
                // to the end of the row.
                Text("写作偏好", color = Ink, fontSize = 16.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.8.sp, modifier = Modifier.weight(1f))
                Text(
                    "收起",
                    color = InkSoft,
                    fontSize = 12.5.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(9.dp))
                        .border(1.dp, Line, RoundedCornerShape(9.dp))
                        .clickable(onClick = onClose)
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                )
            }
            // Thin divider between the header and the scrolling choices.
            Box(Modifier.fillMaxWidth().height(1.dp).background(LineFaint))

            Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp).padding(top = 16.dp)) {
                // 正文字体
                Label("正文字体", "「跟随系统」会随手机主题字体变；「衬线体」固定宋体，不跟随。界面始终跟随系统。")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // One pill is made for each enum constant, in declaration order, and a pill is
                    // highlighted when it equals the stored font.
                    BodyFont.entries.forEach { f ->
                        Choice(f.label, active = prefs.font == f) { onPrefsChange(prefs.copy(font = f)) }
                    }
                }
                Spacer(Modifier.height(20.dp))
                // 字号倍率
                Label("字号", "在系统字号之上再乘一层 —— 系统调大之后还能再放大。行距、边距不受影响。")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Each tap copies prefs with only the scale changed, so the font already
                    // chosen is kept.
                    ReaderScale.entries.forEach { s ->
                        Choice(s.label, active = prefs.scale == s) { onPrefsChange(prefs.copy(scale = s)) }
                    }
                }
                Spacer(Modifier.height(20.dp))
                // 预览
                Column(
                    Modifier
                        .fillMaxWidth()
                        .controlSurface(RoundedCornerShape(12.dp), color = PaperSink, inset = true)
                        .padding(14.dp),
                ) {
                    // This sample line takes its style from bodyTextStyle(), not from the prefs
                    // parameter.
                    Text("他站在山门外，看着云海翻涌。", color = Ink, style = bodyTextStyle())
                    Spacer(Modifier.height(8.dp))
                    Text("上面这段就是编辑器里的实际样子。", color = InkFaint, fontSize = 10.5.sp)
                }
                // The navigation-bar inset is added on top of the 24dp height; for example, a 48dp
                // bar gives a 72dp spacer, so the sample box is not hidden behind the system bar.
                Spacer(Modifier.navigationBarsPadding().height(24.dp))
            }
        }
    }
}

/**
 * Emits a title, a note and two spacers with no wrapper, so they stack only because the caller
 * places this inside a Column.
 */
@Composable
private fun Label(title: String, note: String) {
    Text(title, color = Ink, fontSize = 13.5.sp, fontWeight = FontWeight.Medium)
    Spacer(Modifier.height(4.dp))
    Text(note, color = InkFaint, fontSize = 10.5.sp, lineHeight = 16.sp)
    Spacer(Modifier.height(9.dp))
}

/**
 * Clipping comes before clickable so the ripple follows the pill shape, and padding comes after it
 * so the whole padded pill responds to taps.
 */
@Composable
private fun Choice(label: String, active: Boolean, onClick: () -> Unit) {
    // When active, the fill and border both use Accent and the text uses OnAccent; otherwise the
    // pill takes the card colour with a Line border.
    Text(
        label,
        color = if (active) OnAccent else InkSoft,
        fontSize = 12.5.sp,
        modifier = Modifier
            .clip(RoundedCornerShape(99.dp))
            .background(if (active) Accent else PaperCard)
            .border(1.dp, if (active) Accent else Line, RoundedCornerShape(99.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
    )
}
