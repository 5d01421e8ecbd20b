package com.daltedex.novel.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.daltedex.novel.data.Message

/** LazyColumn item content invoker: renders a single message bubble by index. */
internal class ChatSheetItemContent(private val items: List<Message>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val msg = items[index]
        MessageBubble(msg, false, {})
    }
}
