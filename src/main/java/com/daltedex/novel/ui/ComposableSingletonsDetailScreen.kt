/*
 * Holds fixed Compose content for the detail screen: two icons drawn through LeziIcon with set
 * sizes and theme colours, and Chinese text for dialog titles and button labels. As top-level
 * vals, each lambda is one shared instance reused on every recomposition rather than rebuilt.
 * Values typed with a RowScope receiver fit slots that expect row-scoped content, such as button
 * bodies. The plain ones fit title or icon slots.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.InkSoft

/**
 * The back icon is a little larger, at 22 dp in Ink, than the more icon at 20 dp in the softer
 * InkSoft.
 */
internal val detailBackIcon: @Composable () -> Unit = { LeziIcon("back", 22.dp, Ink) }

internal val detailMoreIcon: @Composable () -> Unit = { LeziIcon("more", 20.dp, InkSoft) }

/**
 * Several vals repeat the same text, but each dialog keeps its own, so one can change without
 * touching the others.
 */
internal val detailMetaCancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }

internal val detailMetaTitle: @Composable () -> Unit = { Text("作品信息") }

internal val detailMetaSaveLabel: @Composable RowScope.() -> Unit = { Text("保存") }

internal val detailNewVolumeCancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }

internal val detailNewVolumeTitle: @Composable () -> Unit = { Text("新建一卷") }

internal val detailNewVolumeCreateLabel: @Composable RowScope.() -> Unit = { Text("创建") }

internal val detailNewDocCancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }

internal val detailNewDocCreateLabel: @Composable RowScope.() -> Unit = { Text("创建") }

internal val detailRenameVolumeCancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }

internal val detailRenameSaveLabel: @Composable RowScope.() -> Unit = { Text("保存") }

internal val detailRenameChapterCancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }

internal val detailRenameChapterSaveLabel: @Composable RowScope.() -> Unit = { Text("保存") }

internal val detailRenameDocCancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }

// Renders nothing.
internal val detailMoveNoConfirm: @Composable () -> Unit = {}

internal val detailMoveCancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }

internal val detailMoveTitle: @Composable () -> Unit = { Text("移到哪一卷？") }

/**
 * This label pairs with a title saying the volume cannot be deleted.
 */
internal val detailVolumeStuckOkLabel: @Composable RowScope.() -> Unit = { Text("知道了") }

internal val detailVolumeStuckTitle: @Composable () -> Unit = { Text("这一卷删不掉") }

internal val detailDocStuckOkLabel: @Composable RowScope.() -> Unit = { Text("知道了") }

internal val detailClearContinueLabel: @Composable RowScope.() -> Unit = { Text("继续") }

internal val detailClearCancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }
