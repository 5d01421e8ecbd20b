/*
 * Holds prebuilt composable lambdas for a backup-secret screen: a back icon tinted Ink and three
 * hint texts. Each is one shared instance, so callers can pass it as slot content without building
 * a new lambda.
 */
package com.daltedex.novel.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.InkFaint

internal object ComposableSingletonsBackupSecretScreen {

internal val backIcon: @Composable () -> Unit = @androidx.compose.runtime.Composable {
  LeziIcon(name = "back", size = 22.dp, tint = Ink)
}

internal val questionHint: @Composable () -> Unit = @androidx.compose.runtime.Composable {
  Text(text = "例：我最喜欢的城市", fontSize = 13.sp, color = InkFaint)
}

/**
 * The answer and password hints are styled like the question hint (13 sp, InkFaint), so all three
 * read as secondary text.
 */
internal val answerHint: @Composable () -> Unit = @androidx.compose.runtime.Composable {
  Text(text = "导出和导入时都要回答它", fontSize = 13.sp, color = InkFaint)
}

internal val passwordHint: @Composable () -> Unit = @androidx.compose.runtime.Composable {
  Text(text = "导出和导入时都要输入它", fontSize = 13.sp, color = InkFaint)
}
}
