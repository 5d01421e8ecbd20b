/*
 * A Compose screen that loads backup snapshots from importHelper, shows them as a scrollable list,
 * and lets the user restore or delete one after a confirmation dialog. All screen state lives in
 * remembered variables inside the function, and the local refresh function reloads the list.
 * Tapping a row only sets restoreTarget or deleteTarget, and a non-null target is what shows the
 * matching dialog. Confirming a dialog clears its target first, then launches the work in the
 * screen's coroutine scope. Only a successful restore or delete calls refresh. A failure writes
 * its message into error, which the list's status item displays.
 */
package com.daltedex.novel.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.daltedex.novel.ui.theme.Paper
import com.daltedex.novel.ui.theme.Accent
import com.daltedex.novel.ui.theme.Danger
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.InkFaint
import com.daltedex.novel.ui.theme.InkSoft
import kotlinx.coroutines.launch

/**
 * 时间胶囊：自动快照 + 手动命名快照的列表，点「回到快照」恢复到那一刻的全部资料。
 * 恢复前会自动再存一个「还原前」快照。
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
internal fun TimelineScreen(
    dao: NovelDao,
    importHelper: BackupImportHelper,
    onBack: () -> Unit,
    navController: NavController,
    modifier: Modifier = Modifier
) {
    // The scope belongs to this composition, so a restore or delete launched from a dialog is
    // cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    var snapshots by remember { mutableStateOf<List<BackupSnapshot>>(emptyList()) }
    var isLoading by remember { mutableStateOf(false) }
    var isRestoring by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // When non-null, the row with this id is drawn as busy and every row is disabled.
    var busyId by remember { mutableStateOf<Long?>(null) }
    // A non-null value opens the restore dialog for that snapshot. deleteTarget below does the
    // same for the delete dialog.
    var restoreTarget by remember { mutableStateOf<BackupSnapshot?>(null) }
    var deleteTarget by remember { mutableStateOf<BackupSnapshot?>(null) }

    // It marks loading, clears the previous error, then replaces the whole list. On an exception
    // the old list is kept and only the message is stored. isLoading is reset on both paths
    // because the catch does not rethrow.
    suspend fun refresh() {
        isLoading = true
        error = null
        try {
            snapshots = importHelper.listSnapshots()
        } catch (exception: Exception) {
            // Exceptions with a null message fall back to a fixed text, so error is non-null
            // whenever loading failed.
            error = exception.message ?: "暂时读不出快照列表。"
        }
        isLoading = false
    }

    // The Unit key runs the first load once, when the screen enters composition, and not again on
    // recomposition.
    LaunchedEffect(Unit) {
        refresh()
    }

    Box(modifier = modifier.fillMaxSize().background(Paper)) {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onBack) {
                    LeziIcon("back", 22.dp, Ink)
                }
                Text(
                    text = "时间胶囊",
                    color = Ink
                )
            }
            Text(
                text = "只记你自己点下的快照。恢复到哪一刻，全部资料都回到哪一刻 — 阅读历史、进度、笔记一样。恢复前现在这一刻也会先存一份，所以反悔时往下滑找\u300c恢复前\u300d那张就行。",
                color = InkFaint,
                fontSize = 11.sp,
                lineHeight = 15.sp,
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp)
            )
            Spacer(Modifier.height(8.dp))
            // weight(1f) gives the list whatever height is left after the title row, the intro
            // text and the spacer.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = androidx.compose.foundation.layout.PaddingValues(
                    horizontal = 24.dp,
                    vertical = 0.dp
                ),
                verticalArrangement = Arrangement.spacedBy(0.dp)
            ) {
                // This status item is always present but draws nothing when the screen is neither
                // loading nor in error. Loading is checked first, so a stale error stays hidden
                // while a reload runs.
                item {
                    when {
                        isLoading -> {
                            Text(
                                text = "读取中。",
                                color = InkFaint,
                                fontSize = 12.sp,
                                modifier = Modifier.padding(vertical = 20.dp)
                            )
                        }

                        error != null -> {
                            Text(
                                text = error.orEmpty(),
                                color = Danger,
                                fontSize = 12.sp,
                                lineHeight = 18.sp,
                                modifier = Modifier.padding(vertical = 20.dp)
                            )
                        }
                    }
                }
                // The placeholder appears only after a load finishes without error and returns
                // nothing. While loading, or after a failure, it stays hidden even if the list is
                // empty.
                if (!isLoading && error == null && snapshots.isEmpty()) {
                    item {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 60.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(
                                text = "还没有快照。",
                                color = InkFaint,
                                fontSize = 13.sp
                            )
                            Spacer(Modifier.height(6.dp))
                            Text(
                                text = "每天第一次打开会自动存一份；导入备份、回到快照之前也会各存一份。",
                                color = InkFaint,
                                fontSize = 12.sp
                            )
                        }
                    }
                }
                // Rows are keyed by snapshot.id so they keep their identity when refresh replaces
                // the list. Ids must be unique because LazyColumn rejects duplicate keys. With
                // three snapshots, index 0 gets isFirst and index 2 gets isLast; a single snapshot
                // gets both.
                itemsIndexed(snapshots, key = { index, snapshot -> snapshot.id }) { index, snapshot ->
                    SnapshotRow(
                        snapshot = snapshot,
                        isFirst = index == 0,
                        isLast = index == snapshots.lastIndex,
                        busy = busyId == snapshot.id,
                        disabled = busyId != null || isRestoring,
                        onClick = { restoreTarget = snapshot },
                        onDelete = { deleteTarget = snapshot }
                    )
                }
                // The footer stays the last item whether or not there are snapshots, and the 40dp
                // spacer keeps it clear of the screen's bottom edge.
                item {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        text = "自动的快照保留 30 天，过期的自己删掉；上面标着\u300c手动\u300d的不删。恢复任何一份之前，都会先把现在这一刻存成快照 —— 所以这一页上的操作都可以反悔。",
                        color = InkFaint,
                        fontSize = 10.5.sp,
                        lineHeight = 16.sp
                    )
                    Spacer(Modifier.height(40.dp))
                }
            }
        }

        // Copying the delegated state into a local val lets the code inside the dialog use it as
        // non-null, since a delegated property cannot be smart-cast.
        val currentRestoreTarget = restoreTarget
        if (currentRestoreTarget != null) {
            // Dismissing by tapping outside or pressing back is ignored while a restore runs. Both
            // dialog buttons are also disabled then.
            AlertDialog(
                onDismissRequest = { if (!isRestoring) restoreTarget = null },
                title = {
                    Text(
                        "回到\u300c${currentRestoreTarget.displayName}\u300d\uff1f",
                        fontSize = 14.sp
                    )
                },
                text = {
                    Text(
                        text = "书架和灵感箱会变成那份快照时的样子。\n现在这一刻会先存成一份\u300c还原前\u300d的快照，想回来随时能回。",
                        color = InkSoft,
                        fontSize = 12.5.sp,
                        lineHeight = 19.sp
                    )
                },
                confirmButton = {
                    TextButton(
                        enabled = !isRestoring,
                        onClick = {
                            val target = currentRestoreTarget
                            restoreTarget = null
                            scope.launch {
                                // Setting isRestoring disables every row until the restore
                                // finishes, so no second restore or delete can start from the
                                // list.
                                isRestoring = true
                                error = null
                                // The flag records whether restoreSnapshot threw. The toast and
                                // the reload happen only on success; on failure the list is left
                                // as it was and the message shows in the status item.
                                var failed = false
                                try {
                                    importHelper.restoreSnapshot(target)
                                } catch (exception: Exception) {
                                    error = exception.message ?: "恢复失败，现有内容没有改变。"
                                    failed = true
                                }
                                // isRestoring is cleared before refresh runs, so the rows are
                                // enabled again even while the list reloads.
                                isRestoring = false
                                if (!failed) {
                                    // The toast takes its Context from navController.
                                    Toast.makeText(navController.context, "已回到那一刻。", Toast.LENGTH_SHORT).show()
                                    // Reloading after a restore picks up whatever list
                                    // importHelper returns now.
                                    refresh()
                                }
                            }
                        }
                    ) {
                        Text("回到快照", color = Accent)
                    }
                },
                dismissButton = {
                    TextButton(
                        onClick = { restoreTarget = null },
                        enabled = !isRestoring
                    ) {
                        Text("取消")
                    }
                }
            )
        }

        // The same local copy as for restoreTarget, so the delete dialog can read a non-null
        // snapshot.
        val currentDeleteTarget = deleteTarget
        if (currentDeleteTarget != null) {
            // Unlike the restore dialog, this one can be dismissed and confirmed without any
            // isRestoring check.
            AlertDialog(
                onDismissRequest = { deleteTarget = null },
                title = { Text("删除这份快照？") },
                text = {
                    Text(
                        text = "\u300c${currentDeleteTarget.displayName}\u300d删除后找不回来，关联的书架只是不再显示这份快照。",
                        color = InkSoft,
                        fontSize = 12.sp,
                        lineHeight = 18.sp
                    )
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            val target = currentDeleteTarget
                            deleteTarget = null
                            scope.launch {
                                // refresh runs only if deleteSnapshot returns normally. If
                                // deleting throws, error is set without reloading, so the row
                                // stays in the list until the next successful refresh, which also
                                // clears the error.
                                try {
                                    importHelper.deleteSnapshot(target)
                                    refresh()
                                } catch (exception: Exception) {
                                    error = exception.message ?: "删除失败。"
                                }
                            }
                        }
                    ) {
                        Text("删除", color = Danger)
                    }
                },
                dismissButton = {
                    TextButton(onClick = { deleteTarget = null }) {
                        Text("取消")
                    }
                }
            )
        }
    }
}
