package com.daltedex.novel.ui

import com.daltedex.novel.data.AgentCard
import com.daltedex.novel.data.AiStep
import com.daltedex.novel.data.ai.StepEvent

/**
 * Binds one run's buffer, cards and session so each StepEvent is passed to step.
 */
class RunAiStepHandler(
    private val steps: List<AiStep>,
    private val buffer: StringBuilder,
    private val cards: MutableList<AgentCard>,
    private val model: AppViewModel,
    private val sessionId: String,
    private val startedAt: Long,
) : (StepEvent) -> Unit {
    override fun invoke(event: StepEvent) {
        step(steps, buffer, cards, model, sessionId, startedAt, event)
    }
}
