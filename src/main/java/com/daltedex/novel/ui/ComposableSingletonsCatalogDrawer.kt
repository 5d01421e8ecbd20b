/*
 * Holds prebuilt composable lambdas for a catalog drawer. Two are multi-line hint texts typed as
 * LazyItemScope content, for use as list items. Two are short action labels typed as RowScope
 * content, and one is a title label with no receiver.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.daltedex.novel.ui.theme.InkFaint

internal object ComposableSingletonsCatalogDrawer {

internal val openHint: @Composable LazyItemScope.() -> Unit = @androidx.compose.runtime.Composable {
  // The two padding calls stack, so the top inset is 12 + 10 = 22 dp, with 8 dp on each side.
  Text(text = "点一条就在编辑器里打开它。\n长按一条，可以把那一条单独导出成一个文件。\n要让 AI 读到某几段，在对话里点「附件」挑。",
      modifier = Modifier.padding(start = 8.dp, top = 12.dp, end = 8.dp).padding(top = 10.dp), fontSize = 11.sp, color = InkFaint, lineHeight = 18.sp)
}

internal val newEntryHint: @Composable LazyItemScope.() -> Unit = @androidx.compose.runtime.Composable {
  // This hint sits closer to its neighbour, with a 6 dp top inset. Both drawer hints use 11 sp
  // text at 18 sp line height in InkFaint.
  Text(text = "章节和大纲设定进的是同一个编辑器 —— 所以新建也只有一个入口。\n要把它组织成多层的树，去作品详情页的「大纲设定」那一页。",
      modifier = Modifier.padding(start = 8.dp, top = 6.dp, end = 8.dp), fontSize = 11.sp, color = InkFaint, lineHeight = 18.sp)
}

/**
 * The RowScope receiver lets this label fill slots that expect row content; the cancel label
 * follows the same shape.
 */
internal val createLabel: @Composable RowScope.() -> Unit = @androidx.compose.runtime.Composable {
  Text(text = "创建")
}

internal val cancelLabel: @Composable RowScope.() -> Unit = @androidx.compose.runtime.Composable {
  Text(text = "取消")
}

internal val titleLabel: @Composable () -> Unit = @androidx.compose.runtime.Composable {
  Text(text = "标题")
}
}
