package com.daltedex.novel.ui

import com.daltedex.novel.data.AgentCard
import com.daltedex.novel.data.AiStep
import com.daltedex.novel.data.ai.StepEvent

/**
 * Binds one run's buffer, cards and session so each StepEvent is passed to stepEvent.
 */
class RunAiStepHandler(
    private val steps: MutableList<AiStep>,
    private val buffer: StringBuilder,
    private val cards: MutableList<AgentCard>,
    private val model: AppViewModel,
    private val sessionId: String,
    private val startedAt: Long,
) : (StepEvent) -> Unit {
    override fun invoke(event: StepEvent) {
        model.stepEvent(steps, buffer, cards, sessionId, startedAt, event)
    }
}
