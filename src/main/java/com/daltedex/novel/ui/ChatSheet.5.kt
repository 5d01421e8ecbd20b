package com.daltedex.novel.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.data.Message
import com.daltedex.novel.ui.theme.ink
import com.daltedex.novel.ui.theme.inkFaint
import com.daltedex.novel.ui.theme.inkSoft
import com.daltedex.novel.ui.theme.line
import com.daltedex.novel.ui.theme.paperSink

@Composable
fun BoxScope.chatSheetContent(
    parts: List<Message>, charCount: Int, previewText: String,
    previewVisible: MutableState<Boolean>,
) {
    Column(Modifier.padding(18.dp)) {
        Text("将发送的内容", fontSize = 16.sp, color = ink, fontWeight = FontWeight.Medium
        )
        Spacer(Modifier.height(4.dp))
        Text(
            "${parts.size} 段 · 约 $charCount 字 · 每段都标了它是怎么进来的",
            fontSize = 11.sp, color = inkFaint)
        Spacer(Modifier.height(12.dp))

        val shape = RoundedCornerShape(10.dp)
        // The fixed 340 dp height keeps a long preview inside this box, where it scrolls. Clip
        // comes before background so the fill keeps the rounded corners. Padding comes after
        // verticalScroll, so it scrolls with the text.
        Box(
            Modifier.fillMaxWidth().height(340.dp).clip(shape)
                .border(1.dp, line, shape).background(paperSink)
                .verticalScroll(rememberScrollState()).padding(12.dp)
        ) {
            // With no parts, a hint on how to attach content replaces previewText, so previewText
            // is not shown then.
            Text(
                if (parts.isEmpty())
                    "现在什么都没带。\n点对话下面那个「附件」，挑几段；或者在编辑器里打开一章，它默认就会带进来。"
                else previewText,
                fontSize = 11.5.sp, color = inkSoft, lineHeight = 18.sp
            )
        }

        Spacer(Modifier.height(12.dp))
        Text(
            "关闭",
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                .clickable(onClick = remember { { previewVisible.value = false } })
                .padding(vertical = 10.dp),
            color = inkSoft, fontSize = 14.sp, textAlign = TextAlign.Center
        )
    }
}

fun copyMessageAndClose(manager: ClipboardManager, message: Message, menuIndex: MutableState<Int?>) {
    // Copies only the plain text, with no span styles.
    manager.setText(AnnotatedString(message.text))
    menuIndex.value = null
}

fun shareAndClose(context: Context, message: Message, function: (String) -> Unit, menuIndex: MutableState<Int?>) {
    shareText(context, message.text) { function(it) }
    menuIndex.value = null
}

fun closeAndInvoke(
    function: (Boolean) -> Unit,
    menuIndex: MutableState<Int?>,
    flag: MutableState<Boolean>
) {
    // The menu closes before the callback runs. The callback gets flag's value as it is at the
    // moment of the call.
    menuIndex.value = null
    function(flag.value)
}

/**
 * A null integer sets editingIndex to null. The draft is still filled with the message text.
 */
fun closeAndSelect(
    integer: Int?, message: Message, menuIndex: MutableState<Int?>, editingIndex: MutableState<Int?>,
    draft: MutableState<String>
) {
    menuIndex.value = null
    editingIndex.value = integer
    draft.value = message.text
}

fun closeMenu(menuIndex: MutableState<Int?>) {
    menuIndex.value = null
}

fun hideSheet(sheetVisible: MutableState<Boolean>) {
    sheetVisible.value = false
}

/**
 * The callback gets keys while the sheet is still visible. The sheet hides only after the callback
 * returns.
 */
fun hideSheetWithKeys(
    function: (List<Message>) -> Unit, sheetVisible: MutableState<Boolean>,
    keys: List<Message>
) {
    function(keys)
    sheetVisible.value = false
}

@Composable
private fun HeadIcon(glyph: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier.size(32.dp).clip(RoundedCornerShape(9.dp)).clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) { Text(glyph, fontSize = 15.sp, color = inkSoft) }
}
