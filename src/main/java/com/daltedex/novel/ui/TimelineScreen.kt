/*
 * Shows a list of saved snapshots, each with restore and delete actions, plus a button that saves
 * a new snapshot. `TimelineScreen` receives the snapshot list and never changes it; all changes go
 * out through the callbacks. Tapping restore or delete on a row does not call the callback. It
 * only stores that row's meta in `restoreFor` or `deleteFor`, which opens a confirmation dialog.
 * That dialog clears its state first and only then calls `onRestore` or `onDelete` with the stored
 * meta. `fmtSize` turns each snapshot's byte count into a truncated size label.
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.daltedex.novel.data.SnapshotStore
import com.daltedex.novel.ui.theme.controlSurface
import com.daltedex.novel.ui.theme.Accent
import com.daltedex.novel.ui.theme.AccentEdge
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.InkFaint
import com.daltedex.novel.ui.theme.InkSoft
import com.daltedex.novel.ui.theme.Line
import com.daltedex.novel.ui.theme.LineFaint
import com.daltedex.novel.ui.theme.Paper
import com.daltedex.novel.ui.theme.PaperCard

/**
 * 时间线页：列出快照，每条可「还原」或「删除」。
 */
@Composable
fun TimelineScreen(
    snapshots: List<SnapshotStore.Meta>,
    onBack: () -> Unit,
    onSnapshotNow: () -> Unit,
    onRestore: (SnapshotStore.Meta) -> Unit,
    onDelete: (SnapshotStore.Meta) -> Unit,
) {
    // 当前正在确认的「还原」meta（null = 未弹窗）
    var restoreFor by remember { mutableStateOf<SnapshotStore.Meta?>(null) }
    // 当前正在确认的「删除」meta（null = 未弹窗）
    var deleteFor by remember { mutableStateOf<SnapshotStore.Meta?>(null) }

    // The screen stacks a fixed 48dp top bar over a lazy list that fills the rest of the height;
    // status bar padding keeps both below the system bar.
    Column(
        Modifier
            .fillMaxSize()
            .background(Paper)
            .statusBarsPadding(),
    ) {
        // 顶栏：返回 + 标题 + 「存个快照」
        Row(
            Modifier
                .fillMaxWidth()
                .height(48.dp)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    "返回",
                    tint = Ink,
                    modifier = Modifier.size(22.dp),
                )
            }
            // The title takes all remaining width through `weight(1f)`, which pushes the
            // save-snapshot action to the far right of the bar.
            Text(
                "时间线",
                Modifier.weight(1f),
                fontSize = 12.sp,
                color = InkSoft,
            )
            // Modifier order matters here: `clip` comes before `clickable`, so the ripple stays
            // inside the rounded shape, and `padding` comes after it, so the padded area is part
            // of the tap target.
            Text(
                "存个快照",
                Modifier
                    .clip(RoundedCornerShape(9.dp))
                    .clickable { onSnapshotNow() }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                fontSize = 13.sp,
                color = Accent,
            )
        }

        // 列表
        LazyColumn(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 22.dp),
        ) {
            // The empty-state hint is added as an extra item only when the list is empty; `items`
            // then adds nothing, while the trailing spacer below is still added.
            if (snapshots.isEmpty()) {
                item {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 36.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            "还没有快照",
                            fontSize = 13.sp,
                            color = InkSoft,
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "触发一次增量同步或加书后会自动记一个，也可以点上方「存个快照」",
                            fontSize = 11.5.sp,
                            color = InkFaint,
                        )
                    }
                }
            }
            // Each row is keyed by the snapshot file's absolute path, so `animateItem` can follow
            // a row when others are removed or reordered. LazyColumn rejects duplicate keys, so
            // two metas must never share a path.
            items(snapshots, key = { it.file.absolutePath }) { m ->
                SnapshotRow(
                    meta = m,
                    onRestore = { restoreFor = m },
                    onDelete = { deleteFor = m },
                    modifier = Modifier.animateItem(),
                )
            }
            // Bottom spacing is always appended, so the last card does not sit flush against the
            // screen edge.
            item { Spacer(Modifier.height(20.dp)) }
        }
    }

    // 还原二次确认
    restoreFor?.let { m ->
        AppDialog(
            onDismiss = { restoreFor = null },
            confirmButton = {
                TextButton(onClick = { restoreFor = null; onRestore(m) }) { Text("回到") }
            },
            dismissButton = {
                TextButton(onClick = { restoreFor = null }) { Text("取消") }
            },
            title = { Text("回到${m.timeLabel()}？") },
            body = {
                Text(
                    "时间之后的进度与书架改动会被覆盖。「时间之前」的章节缓存不动；" +
                            "正文缓存只保留当前书架书的 ± 5 章。",
                    fontSize = 12.5.sp,
                    color = InkSoft,
                )
            },
        )
    }

    // 删除二次确认
    deleteFor?.let { m ->
        AppDialog(
            onDismiss = { deleteFor = null },
            confirmButton = {
                TextButton(onClick = { deleteFor = null; onDelete(m) }) { Text("删除") }
            },
            dismissButton = {
                TextButton(onClick = { deleteFor = null }) { Text("取消") }
            },
            title = { Text("删除快照？") },
            body = {
                Text(
                    "${m.timeLabel()}（${m.source.label}）会从时间线上拿掉，不可恢复。",
                    fontSize = 12.5.sp,
                    color = InkSoft,
                    lineHeight = 19.sp,
                )
            },
        )
    }
}

/**
 * Draws one snapshot card: the time label, an optional manual badge, the source and size line, and
 * restore and delete buttons. A divider is drawn after the card. The callbacks only report taps;
 * the caller decides what follows, here by opening a dialog. The passed modifier, which carries
 * the item animation, applies only to the card `Column`. The spacers and divider after it are
 * emitted as siblings inside the same lazy item.
 */
@Composable
private fun SnapshotRow(
    meta: SnapshotStore.Meta,
    onRestore: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The outer vertical padding sits outside the surface and border, so it separates cards; the
    // second padding sits inside the border and insets the content.
    Column(
        modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)
            .controlSurface(RoundedCornerShape(11.dp), PaperCard)
            .border(1.dp, Line, RoundedCornerShape(11.dp))
            .padding(horizontal = 13.dp, vertical = 11.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                meta.timeLabel(),
                Modifier.weight(1f),
                fontSize = 14.sp,
                color = Ink,
                fontWeight = FontWeight.Medium,
            )
            // Only snapshots with source `MANUAL` get the badge; every other source shows just its
            // label on the line below.
            if (meta.source == SnapshotStore.Source.MANUAL) {
                Text(
                    "手动",
                    Modifier
                        .clip(RoundedCornerShape(99.dp))
                        .border(1.dp, AccentEdge, RoundedCornerShape(99.dp))
                        .padding(horizontal = 7.dp, vertical = 2.dp),
                    fontSize = 10.sp,
                    color = Accent,
                )
            }
        }
        Spacer(Modifier.height(3.dp))
        // Joins the source label and the formatted size, for example "`<label>` · 1.5 KB".
        Text(
            "${meta.source.label} · ${fmtSize(meta.sizeBytes)}",
            fontSize = 11.sp,
            color = InkFaint,
        )
        Spacer(Modifier.height(8.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                "还原",
                Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .border(1.dp, AccentEdge, RoundedCornerShape(8.dp))
                    .clickable { onRestore() }
                    .padding(horizontal = 13.dp, vertical = 5.dp),
                fontSize = 12.sp,
                color = Accent,
            )
            Text(
                "删除",
                Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .border(1.dp, Line, RoundedCornerShape(8.dp))
                    .clickable { onDelete() }
                    .padding(horizontal = 13.dp, vertical = 5.dp),
                fontSize = 12.sp,
                color = InkSoft,
            )
        }
    }
    // Each card is followed by a 1dp faint divider with small gaps around it, including after the
    // last card.
    Spacer(Modifier.height(4.dp))
    Box(Modifier.fillMaxWidth().height(1.dp).background(LineFaint))
    Spacer(Modifier.height(6.dp))
}

// 保留一位小数，截断而非四舍五入
private fun fmtSize(bytes: Int): String {
    // Values under 1024 are shown as a plain byte count with no decimal.
    if (bytes < 1024) return "$bytes 字节"
    // Dividing by 102.4 gives tenths of a KB, `toInt` drops the rest, and `/10.0` restores one
    // decimal. For example, 1536 gives 15.0, then 15, then 1.5 KB; 1999 gives 19.52, then 19, then
    // 1.9 KB rather than 2.0.
    val kb = (bytes / 102.4).toInt() / 10.0
    // Once the value reaches 1024 KB, MB is computed the same way from the already truncated KB
    // value. For example, 2,000,000 bytes gives 1953.1 KB, then 19.07, then 19, then 1.9 MB. The
    // input is an `Int`, so the largest possible size is about 2048 MB.
    if (kb < 1024.0) return "$kb KB"
    return "${(kb / 102.4).toInt() / 10.0} MB"
}
