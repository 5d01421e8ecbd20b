package com.daltedex.novel.ui

import com.daltedex.novel.data.TokenUsage

/** 把 token 用量交给 [recordAiUsage] 的回调。 */
internal fun AppViewModel.usageCallback(): (TokenUsage) -> Unit =
    { u -> recordAiUsage(u) }
