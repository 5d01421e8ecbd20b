/*
 * Fixed composable lambdas supply the trash screen's labels and note, each built once at top level
 * so callers pass the same instance as slot content. The receiver type decides where each fits:
 * RowScope lambdas go in rows, LazyItemScope in list items, the plain one in any no-receiver slot.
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

import com.daltedex.novel.ui.theme.Danger
import com.daltedex.novel.ui.theme.InkFaint
import com.daltedex.novel.ui.theme.InkSoft

val deleteForeverButton: @Composable RowScope.() -> Unit = {
    Text("彻底删除", color = Danger)
}

val trashCancelButton: @Composable RowScope.() -> Unit = {
    Text("取消", color = InkSoft)
}

val trashConfirmCancelButton: @Composable RowScope.() -> Unit = {
    Text("取消", color = InkSoft)
}

val trashEmptyPrompt: @Composable () -> Unit = {
    Text("清空回收站？")
}

/**
 * The padding leaves the bottom open, and the 18sp line height over 11sp text spaces out the
 * multi-line note on restoring versus deleting forever.
 */
val trashNote: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = """这里的东西仍然完整保存在设备上，所以「还原」是瞬间完成的；「彻底删除」才会真正把它们从库里抹掉。整部作品被删时，它里面单独删掉的那些也跟着一起走，不单独成条。""",
        modifier = Modifier.padding(start = 8.dp, top = 10.dp, end = 8.dp),
        color = InkFaint,
        fontSize = 11.sp,
        lineHeight = 18.sp,
    )
}
