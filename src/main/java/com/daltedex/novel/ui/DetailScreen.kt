package com.daltedex.novel.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.ui.theme.ink
import com.daltedex.novel.ui.theme.inkFaint
import com.daltedex.novel.ui.theme.inkSoft

/**
 * Top-level vals keep one instance of each lambda, so passing one as a parameter never shows up as
 * a new argument when the caller recomposes.
 */
internal val lambda2089051312: @Composable () -> Unit = {
                Text("←", color = ink, fontSize = 22.sp)
            }

internal val lambda1181409145: @Composable () -> Unit = {
                Text("⋯", color = inkSoft, fontSize = 20.sp)
            }

/**
 * The LazyItemScope receiver means this only works inside a lazy list item block. The faint color
 * and small size set it apart as explanatory text, not as content.
 */
internal val lambda1794812592: @Composable LazyItemScope.() -> Unit = {
                Text(
                    "大纲、卷纲、章纲、人物、势力、伏笔、情报……都放在这一棵树里。\n" +
                        "每一层都能写正文，也能继续往下挂 —— 大纲下面是卷纲，卷纲下面是章纲。\n" +
                        "它和正文是并排的两棵树，互不干扰 —— 先写哪个都行。",
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
                    color = inkFaint,
                    fontSize = 12.5.sp,
                    lineHeight = 20.sp,
                )
            }

/**
 * RowScope receivers match the content slot of Material 3 buttons, which place their children in a
 * Row. The plain () -> Unit ones suit slots such as dialog titles instead.
 */
internal val lambda195544621: @Composable RowScope.() -> Unit = { Text("取消") }

internal val lambda140602998: @Composable RowScope.() -> Unit = { Text("保存") }

internal val lambda1379665480: @Composable RowScope.() -> Unit = { Text("取消") }

internal val lambda1676939869: @Composable () -> Unit = { Text("作品信息") }

internal val lambda1085062795: @Composable RowScope.() -> Unit = { Text("创建") }

internal val lambda1689636023: @Composable RowScope.() -> Unit = { Text("取消") }

internal val lambda451274076: @Composable () -> Unit = { Text("新建一卷") }

internal val lambda1984238708: @Composable RowScope.() -> Unit = { Text("创建") }

internal val lambda463970230: @Composable RowScope.() -> Unit = { Text("取消") }

internal val lambda1961558588: @Composable RowScope.() -> Unit = { Text("保存") }

internal val lambda506569986: @Composable RowScope.() -> Unit = { Text("取消") }

internal val lambda144876969: @Composable RowScope.() -> Unit = { Text("保存") }

internal val lambda904735253: @Composable RowScope.() -> Unit = { Text("取消") }

internal val lambda399655541: @Composable () -> Unit = {}

internal val lambda2130401046: @Composable RowScope.() -> Unit = { Text("取消") }

internal val lambda1796087311: @Composable () -> Unit = { Text("移到哪一卷？") }

internal val lambda1683388221: @Composable RowScope.() -> Unit = { Text("知道了") }

internal val lambda1193487914: @Composable () -> Unit = { Text("这一卷删不掉") }

internal val lambda457295826: @Composable RowScope.() -> Unit = { Text("知道了") }

internal val lambda407088297: @Composable RowScope.() -> Unit = { Text("继续") }

internal val lambda2015911984: @Composable RowScope.() -> Unit = { Text("取消") }
