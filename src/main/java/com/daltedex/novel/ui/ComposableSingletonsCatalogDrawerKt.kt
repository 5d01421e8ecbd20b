package com.daltedex.novel.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.daltedex.novel.ui.theme.InkFaint

/**
 * Singleton composable lambdas used by the catalog drawer.
 */
object ComposableSingletonsCatalogDrawerKt {
  // Hint shown in the catalog list about where chapters and outline entries are edited.
  internal val newEntryHint: @Composable LazyItemScope.() -> Unit = {
    Text(
        text
        =        "章节和大纲设定进的是同一个编辑器 —— 所以新建也只有一个入口。\n要把它组织成多层的树，去作品详情页的「大纲设定」那一页。",
        modifier = Modifier.padding(start = 8.dp, top = 6.dp, end = 8.dp),
        color = InkFaint,
        fontSize = 11.sp,
        lineHeight = 18.sp)
  }

  // Label for the title field.
  internal val titleLabel: @Composable () -> Unit = {
    Text(text=        "标题")
  }

  // Label for the create button.
  internal val createLabel: @Composable RowScope.() -> Unit = {
    Text(text=        "创建")
  }

  // Label for the cancel button.
  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(text=        "取消")
  }
}
