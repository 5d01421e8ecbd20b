package com.daltedex.novel.ui

import com.daltedex.novel.data.Session
import com.daltedex.novel.data.ai.Compactor

/** Apply a compaction [outcome] to the session and tell the user what happened. */
internal fun AppViewModel.compactSessionOutcome(
  sessionId: String,
  outcome: Compactor.Outcome?,
  onNotify: (String) -> Unit,
) {
  // Only Ok changes the session; Skip and null just notify, leaving the stored compact as it was.
  when (outcome) {
    is Compactor.Outcome.Ok -> {
      val compact = outcome.compact
      putSession(sessionId) { it.copy(compact = compact) }
      onNotify("压好了：前 ${compact.upto} 条收成 ${compact.summary.length} 字")
    }
    is Compactor.Outcome.Skip -> onNotify(outcome.reason)
    // A null outcome means compaction never ran at all, so the user is told to configure a text
    // channel.
    null -> onNotify("压缩没跑起来 —— 先去工作室配好一条文本通道")
  }
}
