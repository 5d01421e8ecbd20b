/*
 * Shares a message's text through shareText, passing onNotify along for any notice that helper
 * raises.
 */
package com.daltedex.novel.ui

import android.content.Context
import com.daltedex.novel.data.Message

internal class ChatSheetShareAction(
    private val context: Context,
    private val message: Message,
    private val onNotify: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        shareText(context, message.text, onNotify)
    }
}
