/*
 * Puts BuiltinAgents ahead of the agents in every emitted list. Nothing is deduplicated, so an
 * agent present in both appears twice.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.Agent
import com.daltedex.novel.data.BuiltinAgents
import kotlinx.coroutines.flow.FlowCollector

internal class BuiltinAgentsCollector(
    private val downstream: FlowCollector<List<Agent>>
) : FlowCollector<List<Agent>> {
    override suspend fun emit(value: List<Agent>) {
        downstream.emit(BuiltinAgents + value)
    }
}
