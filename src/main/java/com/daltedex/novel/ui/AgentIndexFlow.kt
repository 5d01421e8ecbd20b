/*
 * Each call to collect starts a fresh collection of the source and wraps the caller in
 * AgentIndexCollector, so every string arrives as an index.
 */
package com.daltedex.novel.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AgentIndexFlow(
    private val source: Flow<String>,
    private val model: AppViewModel
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(AgentIndexCollector(collector, model))
    }
}
