/*
 * A function object passing each token usage report straight to the model's recordAiUsage.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.TokenUsage

class RunAiUsageHandler(private val model: AppViewModel) : (TokenUsage) -> Unit {
    override fun invoke(usage: TokenUsage) {
        model.recordAiUsage(usage)
    }
}
