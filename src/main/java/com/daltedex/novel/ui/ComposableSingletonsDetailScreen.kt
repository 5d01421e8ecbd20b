package com.daltedex.novel.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.InkSoft

/**
 * Kept in top-level vals so each slot content is one instance, reused across callers and
 * recompositions; the slot parameter then compares equal and the receiving composable can skip.
 * The back icon is 22.dp in Ink, while the one below is 20.dp in the softer InkSoft.
 */
internal val lambda1362404467: @Composable () -> Unit = { LeziIcon("back", 22.dp, Ink) }

internal val lambdaMinus1630883350: @Composable () -> Unit = { LeziIcon("more", 20.dp, InkSoft) }

/**
 * RowScope receivers fit Material3 button content slots; the plain lambdas fit title and icon
 * slots.
 */
internal val lambdaMinus555959488: @Composable RowScope.() -> Unit = { Text("取消") }

internal val lambda209183504: @Composable () -> Unit = { Text("作品信息") }

internal val lambda1914173623: @Composable RowScope.() -> Unit = { Text("保存") }

internal val lambda460786933: @Composable RowScope.() -> Unit = { Text("取消") }

internal val lambdaMinus1994254255: @Composable () -> Unit = { Text("新建一卷") }

internal val lambdaMinus289264136: @Composable RowScope.() -> Unit = { Text("创建") }

internal val lambdaMinus1742650826: @Composable RowScope.() -> Unit = { Text("取消") }

internal val lambda1802265401: @Composable RowScope.() -> Unit = { Text("创建") }

internal val lambda348878711: @Composable RowScope.() -> Unit = { Text("取消") }

internal val lambda71746417: @Composable RowScope.() -> Unit = { Text("保存") }

internal val lambda694528559: @Composable RowScope.() -> Unit = { Text("取消") }

internal val lambda1815157956: @Composable RowScope.() -> Unit = { Text("保存") }

internal val lambdaMinus986625022: @Composable RowScope.() -> Unit = { Text("取消") }

// Renders nothing.
internal val `lambdaMinus1301840798`: @Composable () -> Unit = {}

internal val lambda1104904515: @Composable RowScope.() -> Unit = { Text("取消") }

internal val lambda1684527838: @Composable () -> Unit = { Text("移到哪一卷？") }

internal val `lambdaMinus562748630`: @Composable RowScope.() -> Unit = { Text("知道了") }

internal val lambda1510059011: @Composable () -> Unit = { Text("这一卷删不掉") }

internal val `lambda905013339`: @Composable RowScope.() -> Unit = { Text("知道了") }

internal val lambda1322669508: @Composable RowScope.() -> Unit = { Text("继续") }

internal val lambdaMinus50913059: @Composable RowScope.() -> Unit = { Text("取消") }
