package com.daltedex.novel.ui

import com.daltedex.novel.data.Message

internal class CopyMessageAction(
    private val clipboard: androidx.compose.ui.platform.ClipboardManager,
    private val message: Message,
    private val onNotify: (String) -> Unit,
) : () -> Unit {
    // Puts the message text on the clipboard and tells the user.
    override fun invoke() {
        // The clipboard gets a plain AnnotatedString of message.text, with no styling spans.
        clipboard.setText(androidx.compose.ui.text.AnnotatedString(message.text))
        onNotify("已复制")
    }
}
