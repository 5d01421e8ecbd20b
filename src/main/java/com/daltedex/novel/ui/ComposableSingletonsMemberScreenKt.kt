/*
 * Builds the member screen's reusable composable pieces: a privileges section that puts a spaced
 * group title, a card and a footnote in order, with the card's body being a fixed list of six
 * privilege rows; plus two receiver-less text slots for the sign-out prompt. Each piece is held in
 * a val, so every reference reuses the same lambda instance.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.InkFaint
import com.daltedex.novel.ui.theme.InkSoft

/**
 * 会员页。
 *
 * 「你享有的」卡片里六条权益，「永久初创编号」排在最后并带分隔。
 */
@Suppress("TestFunctionName", "UnusedReceiverParameter", "LocalVariableName", "NonAsciiCharacters", "NonBooleanPropertyPrefixedWithIs", "ObjectPropertyName", "PrivatePropertyName")
internal object ComposableSingletonsMemberScreenKt {

  /**
   * Runs inside the column scope of whatever card it is handed to, so the rows stack top to bottom
   * in call order; moving a call moves that row on screen.
   */
  val privileges: @Composable ColumnScope.() -> Unit = @Composable {
        Privilege(
            title = "全部配色与纸张",
            note = "六种强调色、四档字色、六种纸色。这些不用一件件解锁，也没有「会员专属色」。",
        )
        Privilege(
            title = "玻璃材质",
            note = "半透的卡片 + 自带柔光背景，浅色深色各一套。这一项只给初创会员 —— 它在这份清单里是唯一带门槛的，因为它是「最早那批人」的标记。",
        )
        Privilege(
            title = "全部自定义功能",
            note = "字体、行距、页边距、纸面透明度、背景图、编辑器样式，全部可调。",
        )
        Privilege(
            title = "没有广告",
            note = "这一条不是「帮你关掉了」—— 是这里从来不打算放广告位。以后也不放。",
        )
        Privilege(
            title = "没有开屏",
            note = "打开就进书架，不让你先看三秒 Logo。写作软件不该拦在门口。",
        )
        // Only this last row passes divide = true, which keeps it set apart at the bottom as the
        // class doc describes.
        Privilege(
            title = "永久初创编号",
            note = "这个号只属于你。不回收、不重发、不因为换设备而变。",
            divide = true,
        )
  }

  val privilegesSection: @Composable ColumnScope.() -> Unit = @Composable {
        Spacer(Modifier.height(26.dp))
        GroupTitle("你享有的")
        // The row list is passed as the card's content lambda, not called here, so CardBlock
        // decides where the rows go.
        CardBlock(content = privileges)
        Spacer(Modifier.height(14.dp))
        // The footnote is indented 22.dp on each side and uses the faint ink at 11.5sp.
        Text(
            text = "权益随版本增加，编号不变。",
            modifier = Modifier.padding(horizontal = 22.dp),
            color = InkFaint,
            fontSize = 11.5.sp,
        )
  }

  /**
   * This slot and the next take no receiver, so they fit any parameter typed as a plain composable
   * lambda.
   */
  val signOutTitle: @Composable () -> Unit = @Composable {
            Text("退出登录", color = Ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
  }

  val signOutText: @Composable () -> Unit = @Composable {
            Text(
                text = "作品和资料库都在本机，不会被删。会员编号会收起来，重新登录就恢复。",
                color = InkSoft,
                fontSize = 12.5.sp,
            )
  }
}
