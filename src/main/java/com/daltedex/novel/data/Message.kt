package com.daltedex.novel.data

import kotlinx.serialization.Serializable

/**
 * Defaults let stored records that lack steps, cards, at or elapsedMs still decode.
 */
@Serializable
data class Message(
    val fromUser: Boolean,
    val text: String,
    val by: String = "",
    /** Agent trace for this turn. */
    val steps: List<AiStep> = emptyList(),
    /** Agent cards for this turn. */
    val cards: List<AgentCard> = emptyList(),
    /** Millis when the turn was produced; 0 by default. */
    val at: Long = 0,
    /** How long the agent turn took (ms); 0 by default. */
    val elapsedMs: Long = 0,
)
