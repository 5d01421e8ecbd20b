/*
 * Copies a message's raw text to the clipboard as a plain AnnotatedString with no styling spans,
 * replacing the clipboard's contents.
 */
package com.daltedex.novel.ui

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.daltedex.novel.data.Message

internal class ChatSheetCopyAction(
    private val clipboard: ClipboardManager,
    private val message: Message,
) : () -> Unit {
    override fun invoke() {
        clipboard.setText(AnnotatedString(message.text))
    }
}
