/*
 * Progress events for one step: labelled start, finish with optional note, labelled think.
 */
package com.daltedex.novel.data.ai

/** Per-step progress event. */
sealed interface StepEvent {
    data class Start(val label: String) : StepEvent
    data class Done(val note: String = "") : StepEvent
    data class Think(val label: String) : StepEvent
}
