/*
 * Renders the changelog screen: a top bar over a lazily scrolled list that holds a card for the
 * installed build, a section label, one timeline row per AppChangelog entry and a footer linking
 * to the web copy. ChangelogScreen splits the installed version into code and name and looks up
 * its ReleaseNote once through releaseNoteFor. It passes that result to CurrentCard and compares
 * it by code against each TimelineEntry. No state is kept here: every composition derives the view
 * from the arguments and AppChangelog.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.data.ReleaseNote
import com.daltedex.novel.data.AppChangelog
import com.daltedex.novel.data.releaseNoteFor
import com.daltedex.novel.ui.theme.*

/**
 * 版本记录页：顶部是当前安装版本的卡片，下面是按发布记录排的时间轴。
 * 本机版本按 versionCode 认。
 */
@Composable
fun ChangelogScreen(
    localVersion: Pair<Int, String>,
    onBack: () -> Unit,
    onOpenSite: (String) -> Unit,
) {
    val (code, name) = localVersion
    // Null when the installed code has no release note. CurrentCard then shows its fallback line,
    // and no timeline row is highlighted, because null?.code never equals an Int code.
    val mine = releaseNoteFor(code)
    // widthIn comes before fillMaxSize, so the fill stops at ReadableWidth instead of spanning a
    // wide window.
    Column(
        Modifier
            .widthIn(max = ReadableWidth)
            .fillMaxSize()
            .background(PaperCard)
            .statusBarsPadding(),
    ) {
        SettingsTopBar(onBack, "版本记录")

        // The fixed items use string keys starting with "__", and the entries use Int codes, so
        // the two kinds of key cannot collide.
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 40.dp),
        ) {
            item(key = "__hero__") {
                CurrentCard(code, name, mine)
                Spacer(Modifier.height(20.dp))
            }

            item(key = "__label__") {
                Text("更新记录", color = InkFaint, fontSize = 10.sp, letterSpacing = 0.6.sp)
                Spacer(Modifier.height(14.dp))
            }

            // Keys are versionCodes, so each code must appear only once in AppChangelog. Duplicate
            // keys make LazyColumn throw, and animateItem relies on these keys staying stable.
            itemsIndexed(
                AppChangelog,
                key = { _, e -> e.code },
            ) { i, note ->
                TimelineEntry(
                    note = note,
                    isMine = mine?.code == note.code,
                    // 末条没有下一个节点可连，不画那截短线
                    last = i == AppChangelog.lastIndex,
                    modifier = Modifier.animateItem(),
                )
            }

            // The footer sits after the last timeline entry, so it scrolls with the list rather
            // than staying pinned.
            item(key = "__foot__") {
                Spacer(Modifier.height(4.dp))
                Box(
                    Modifier
                        .fillMaxWidth()
                        .controlSurface(RoundedCornerShape(12.dp), PaperSink)
                        .padding(14.dp),
                ) {
                    Column {
                        Text(
                            "这份记录取自每次发布时写下的说明，不是事后补的。「本机版本」按 versionCode 认 —— 装的是哪一版，标就落在哪一条上。",
                            color = InkFaint, fontSize = 10.5.sp, lineHeight = 17.sp,
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "网上的下载页还有一份同样的记录 ↗",
                            color = Accent, fontSize = 11.5.sp,
                            modifier = Modifier.pressable(scalePressed = 0.94f) {
                                // The address is handed to the caller through onOpenSite; this
                                // screen does not open it itself.
                                onOpenSite("https://novel-app.example/changelog.html")
                            },
                        )
                    }
                }
                Spacer(Modifier.height(20.dp))
            }
        }
    }
}

@Composable
private fun CurrentCard(code: Int, name: String, mine: ReleaseNote?) {
    // The clip comes before the background so the tint follows the 14dp corners. The border reuses
    // the same shape, and the final padding keeps the content inside the border.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 6.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(AccentSoft.copy(alpha = 0.55f))
            .border(1.dp, AccentEdge, RoundedCornerShape(14.dp))
            .padding(horizontal = 16.dp, vertical = 15.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("当前安装", color = Accent, fontSize = 11.sp, letterSpacing = 0.6.sp)
            Spacer(Modifier.weight(1f))
            Text("versionCode $code", color = InkFaint, fontSize = 10.5.sp)
        }
        Spacer(Modifier.height(7.dp))
        // The rows are bottom-aligned, and the badge has a 6dp bottom padding, so the small badge
        // sits slightly above the bottom edge of the 30sp version text.
        Row(verticalAlignment = Alignment.Bottom) {
            Text("v$name", color = Ink, fontSize = 30.sp,
                fontWeight = FontWeight.Bold, letterSpacing = (-0.6).sp)
            Spacer(Modifier.width(8.dp))
            Text("内测版", color = Accent, fontSize = 10.5.sp,
                modifier = Modifier.padding(bottom = 6.dp))
        }
        Spacer(Modifier.height(6.dp))
        // The first element is treated as the latest, so AppChangelog is expected newest-first. An
        // empty list shows "—" instead.
        Text(
            if (mine != null) "${mine.date} 发布 · ${mine.title}"
            else "这一版还没记进版本记录 —— 记录里最新的是 v${AppChangelog.firstOrNull()?.version ?: "—"}",
            color = InkSoft, fontSize = 11.5.sp, lineHeight = 17.sp,
        )
    }
}

@Composable
private fun TimelineEntry(note: ReleaseNote, isMine: Boolean, last: Boolean, modifier: Modifier = Modifier) {
    // IntrinsicSize.Min gives the row a definite height taken from its tallest child. That lets
    // the rail column's fillMaxHeight, and the connector's weight inside it, stretch down the full
    // height of the text column.
    Row(modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
        Column(
            Modifier.width(22.dp).fillMaxHeight(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(4.dp))
            // The installed entry's node is drawn larger (11dp instead of 7dp) and in the accent
            // colour, so it stands out on the rail.
            Box(
                Modifier
                    .size(if (isMine) 11.dp else 7.dp)
                    .clip(CircleShape)
                    .background(if (isMine) Accent else Line),
            )
            // The connector takes all height left after the node. It therefore also spans the text
            // column's 24dp bottom padding and runs down toward the next entry's node.
            if (!last) {
                Spacer(Modifier.height(4.dp))
                Box(Modifier.width(1.dp).weight(1f).background(LineFaint))
            }
        }

        Spacer(Modifier.width(10.dp))

        // The bottom padding sets the gap between entries (24dp). The last entry gets only 12dp
        // before the footer.
        Column(Modifier.weight(1f).padding(bottom = if (last) 12.dp else 24.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "v${note.version}",
                    color = if (isMine) Accent else Ink,
                    fontSize = 17.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.2).sp,
                )
                // Only the entry whose code matches the installed build gets this badge. The
                // weighted spacer after it still pushes the date to the right edge.
                if (isMine) {
                    Spacer(Modifier.width(7.dp))
                    Tag("本机版本", OnAccent, Accent, null)
                }
                Spacer(Modifier.weight(1f))
                Text(note.date, color = InkFaint, fontSize = 10.5.sp)
            }

            Spacer(Modifier.height(5.dp))
            Text(note.title, color = InkSoft, fontSize = 13.sp,
                fontWeight = FontWeight.Medium, lineHeight = 19.sp)

            // With no items, the 9dp spacer is skipped as well, so the title ends the entry.
            if (note.items.isNotEmpty()) {
                Spacer(Modifier.height(9.dp))
                note.items.forEach { line ->
                    Row(Modifier.padding(bottom = 5.dp), verticalAlignment = Alignment.Top) {
                        // The bullet has a fixed 11dp width and the same lineHeight as the item
                        // text. This keeps it on the first line and lines up wrapped lines under
                        // the start of the text.
                        Text("·", color = InkFaint, fontSize = 12.5.sp, lineHeight = 20.sp,
                            modifier = Modifier.width(11.dp))
                        Text(line, color = InkSoft, fontSize = 12.5.sp, lineHeight = 20.sp,
                            modifier = Modifier.weight(1f))
                    }
                }
            }
        }
    }
}
