/*
 * Generates rewrite candidates with PromptSmith while recording token usage, then hands the
 * outcome over on the main dispatcher.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.AiRelay
import com.daltedex.novel.data.ai.PromptSmith
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 生成改写备选，结果切回主线程交给 onResult。 */
internal suspend fun AppViewModel.optimizePrompt(
    relay: AiRelay,
    raw: String,
    hint: String,
    onResult: (List<String>?, String?) -> Unit,
) {
    // Exceptions from candidate generation become a failed Result.
    val r = runCatching { PromptSmith.candidates(relay, raw, hint, usageCallback()) }
    // optimizeDone chooses between the list and an error message.
    withContext(Dispatchers.Main) { optimizeDone(r, onResult) }
}
