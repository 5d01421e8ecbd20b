/*
 * Holds composable lambdas for the workbench screen as vals on one object, so each lambda is built
 * once and the same instance is reused wherever it is passed. They cover a fixed-height spacer
 * list item, dialog titles and body text, empty content placeholders, and a hint item for a lazy
 * list. Every title shares the 16sp SemiBold Ink style.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.ui.theme.InkFaint
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.InkSoft

internal object ComposableSingletonsWorkbenchScreen {

    // -------- lambda slots --------
    val spacerItem: @Composable LazyItemScope.() -> Unit = @Composable { -> Spacer(androidx.compose.ui.Modifier.height(16.dp)) }
    val deleteGroupTitle: @Composable () -> Unit = @Composable { -> Text(text = "删掉这个群", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Ink) }
    /**
     * The body text is 12.5sp with a 19sp line height in InkSoft, so it reads as secondary to the
     * 16sp title above it.
     */
    val deleteGroupText: @Composable () -> Unit = @Composable { -> Text(text = "用到它的对话会退回单人，消息一条都不会少。", fontSize = 12.5.sp, lineHeight = 19.sp, color = InkSoft) }
    val renameTitle: @Composable () -> Unit = @Composable { -> Text(text = "重命名", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Ink) }
    /**
     * Renders nothing, for a composable slot that must be filled but should show no content.
     */
    val conversationDialogEmpty: @Composable () -> Unit = @Composable { -> }
    val conversationTitle: @Composable () -> Unit = @Composable { -> Text(text = "这场对话", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Ink) }
    val attachWorkDialogEmpty: @Composable () -> Unit = @Composable { -> }
    val attachWorkTitle: @Composable () -> Unit = @Composable { -> Text(text = "挂到哪个作品", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Ink) }

    // -------- LazyItemScope.() -> Unit slots --------
    val mentionHintItem: @Composable LazyItemScope.() -> Unit = @Composable {
        // Spacers of 10dp above and 16dp below frame the hint, and it is inset 18dp on each side,
        // so it sits apart from the list items around it.
        Spacer(androidx.compose.ui.Modifier.height(10.dp))
        Text(text = "@ 谁就只有谁答；不 @ 就伍乐乐接话，它会替你点出该来的那位。乐喵不叫不出声。", modifier = androidx.compose.ui.Modifier.padding(horizontal = 18.dp), fontSize = 11.sp, lineHeight = 17.sp, color = InkFaint)
        Spacer(androidx.compose.ui.Modifier.height(16.dp))
    }
}
