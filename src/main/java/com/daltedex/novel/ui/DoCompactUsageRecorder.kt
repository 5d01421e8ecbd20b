package com.daltedex.novel.ui

import com.daltedex.novel.data.TokenUsage

/** Usage recorder used by doCompact, bound back to this model. */
internal fun AppViewModel.doCompactUsageRecorder(): (TokenUsage) -> Unit = { usage -> recordAiUsage(usage) }
