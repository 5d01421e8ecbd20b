/*
 * Holds fixed composable lambdas that the timeline screen passes into slots: a back icon, the
 * empty-list and footer notes, and the labels and text for the restore and delete confirmation
 * dialogs. None of them read state or take parameters, so each instance is built once and reused.
 * The LazyItemScope receivers fit lazy-list item content, and the RowScope receivers fit button
 * content.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.daltedex.novel.ui.theme.Accent
import com.daltedex.novel.ui.theme.Danger
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.InkFaint
import com.daltedex.novel.ui.theme.InkSoft

// Shared composable lambdas used by the timeline (snapshot) screen.
object ComposableSingletonsTimelineScreenKt {
    // Back arrow
    internal val backIcon: @Composable () -> Unit = {
        Text(
            text = "←",
            color = Ink,
            fontSize = 22.sp
        )
    }

    // Shown when there are no snapshots yet
    internal val emptyNote: @Composable LazyItemScope.() -> Unit = {
        Column(
            modifier = Modifier.fillMaxWidth().padding(
                vertical = 60.dp
            )
        ) {
            // The 13sp line is the headline and the 12sp line below it is the explanation, both in
            // the faint ink color inside a full-width column padded 60dp vertically.
            Text(
                text = "还没有快照。",
                color = InkFaint,
                fontSize = 13.sp
            )
            // Keeps a 6dp gap between the headline and the explanation.
            Spacer(modifier = Modifier.height(6.dp))
            // Tells the user when snapshots are made: on the first open each day, and before
            // importing a backup or going back to a snapshot.
            Text(
                text = "每天第一次打开会自动存一份；导入备份、回到快照之前也会各存一份。",
                color = InkFaint,
                fontSize = 12.sp
            )
        }
    }

    // Footer note below the snapshot list
    internal val footerNote: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(10.dp))
        Text(
            text = "自动的快照保留 30 天，过期的自己删掉；上面标着「手动」的不删。恢复任何一份之前，都会先把现在这一刻存成快照 —— 所以这一页上的操作都可以反悔。",
            color = InkFaint,
            fontSize = 10.5.sp,
            lineHeight = 16.sp
        )
        Spacer(modifier = Modifier.height(40.dp))
    }

    // Body of the restore confirmation dialog
    internal val restoreText: @Composable () -> Unit = {
        Text(
            text = "书架和灵感箱会变成那份快照时的样子。\n现在这一刻会先存成一份「还原前」的快照，想回来随时能回。",
            color = InkSoft,
            fontSize = 12.5.sp,
            lineHeight = 19.sp
        )
    }

    /**
     * Only the confirm label is tinted with Accent; the cancel label keeps the default text color.
     */
    internal val restoreConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "回到快照",
            color = Accent
        )
    }

    internal val restoreCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    // Title of the delete confirmation dialog
    internal val deleteTitle: @Composable () -> Unit = {
        Text(text = "删除这份快照？")
    }

    /**
     * Danger tinting marks this label as the destructive choice.
     */
    internal val deleteConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "删除",
            color = Danger
        )
    }

    internal val deleteCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }
}
