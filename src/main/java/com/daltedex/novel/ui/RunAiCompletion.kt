/*
 * Finishes one AI run from its Result: clears the busy flag, then on success replaces the streamed
 * buffer with the final text and merges cards, or on failure appends an error note; both paths
 * commit the step, and only failure notifies.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.AgentCard
import com.daltedex.novel.data.AiStep
import com.daltedex.novel.data.ai.LoopResult

class RunAiCompletion(
    private val model: AppViewModel,
    private val outcome: Result<LoopResult>,
    private val buffer: StringBuilder,
    private val cards: MutableList<AgentCard>,
    private val steps: List<AiStep>,
    private val sessionId: String,
    private val startedAt: Long,
    private val onNotify: (String) -> Unit,
) {
    fun complete() {
        model._aiBusy.value = null
        val e = outcome.exceptionOrNull()
        if (e == null) {
            val result = outcome.getOrThrow()
            buffer.setLength(0)
            buffer.append(result.text)
            for (c in result.cards) {
                // A card whose title and kind both match an existing card is skipped.
                if (cards.none { it.title == c.title && it.kind == c.kind }) cards.add(c)
            }
            model.commitStep(buffer, steps, cards, sessionId, startedAt)
        } else {
            // The separator is added only if partial output exists.
            buffer.append(if (buffer.isEmpty()) "" else "\n\n").append("—— 出错了：").append(e.message ?: "未知错误")
            model.commitStep(buffer, steps, cards, sessionId, startedAt)
            onNotify("AI 回复失败：${e.message ?: "未知错误"}")
        }
    }
}
