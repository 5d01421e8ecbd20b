/*
 * Copies the compact value of an Ok compactor outcome into session sid via putSession.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.ai.Compactor

/** 落压缩结果：用 Ok 结果里的 compact 更新该会话。 */
internal fun AppViewModel.applyCompaction(sid: String, outcome: Compactor.Outcome) = putSession(sid) {
    it.copy(compact = (outcome as Compactor.Outcome.Ok).compact)
}
