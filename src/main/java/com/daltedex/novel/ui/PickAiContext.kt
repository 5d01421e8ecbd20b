package com.daltedex.novel.ui

import com.daltedex.novel.data.AiRelay
import com.daltedex.novel.data.Book
import com.daltedex.novel.data.TextKey
import com.daltedex.novel.data.ai.ContextSelector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Picks context blocks for the need, then reports them, or the error message, on the main thread.
 */
suspend fun pickAiContext(book: Book, need: String, relay: AiRelay, model: AppViewModel,
                          onResult: (List<TextKey>?, String?) -> Unit) {
    // Any exception from the pick is caught here, so it reaches the callback instead of the
    // caller.
    val result: Result<List<TextKey>> = runCatching {
        ContextSelector.pick(book, need, relay, onUsage = model::recordAiUsage)
    }
    // onResult runs on the main thread for both success and failure.
    withContext(Dispatchers.Main) {
        result.fold(
            onSuccess = { ctxBlocks -> onResult(ctxBlocks, null) },
            onFailure = { e -> onResult(null, e.message ?: "没挑出来") }
        )
    }
}
