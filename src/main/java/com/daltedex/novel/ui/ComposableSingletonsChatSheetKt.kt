/*
 * Holds the chat sheet's fixed composable lambdas: a placeholder for an empty conversation and a
 * bordered notice card. Both are typed as LazyItemScope extensions, so they can be passed straight
 * in as item content of a lazy list. The card clips, borders and fills with the same 13dp rounded
 * shape, so the background stays inside the border's corners.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.daltedex.novel.ui.theme.AccentEdge
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.InkFaint
import com.daltedex.novel.ui.theme.InkSoft
import com.daltedex.novel.ui.theme.PaperSink

/**
 * Singleton composable lambdas used by the chat sheet.
 */
object ComposableSingletonsChatSheetKt {
  // Placeholder shown while the conversation has no messages.
  internal val emptyChatHint: @Composable LazyItemScope.() -> Unit = {
    Text(
        text
        =        "这场对话还是空的。\n说一句，或者点下面的快捷指令。",
        color = InkFaint,
        fontSize = 13.sp,
        lineHeight = 26.sp)
  }

  // Notice card explaining that no AI model is connected yet.
  internal val aiNotConnectedNotice: @Composable LazyItemScope.() -> Unit = {
    Column(
        modifier
        = Modifier.fillMaxWidth()
        .clip(shape = RoundedCornerShape(13.dp))
        .border(width = 1.dp,
            color = AccentEdge, shape = RoundedCornerShape(13.dp))
        .background(color = PaperSink)
        .padding(13.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
      // The heading uses Ink at 12.5sp with medium weight, which sets it above the 11sp body text
      // below it.
      Text(text=        "AI 还没接上", color = Ink, fontSize = 12.5.sp, fontWeight = FontWeight.Medium)
      // Arrangement.Top adds no space between children, so this 5dp spacer is the only gap between
      // the heading and the body.
      Spacer(modifier=        Modifier.height(5.dp))
      // The body uses the softer InkSoft colour with a 17sp line height, keeping wrapped lines
      // evenly spaced inside the card's 13dp padding.
      Text(
          text
          =        "消息会存在本地。等模型通道定了，这里换成真的回复 —— 界面不用动，只有发送那一步要改。",
          color = InkSoft,
          fontSize = 11.sp,
          lineHeight = 17.sp)
    }
  }
}
