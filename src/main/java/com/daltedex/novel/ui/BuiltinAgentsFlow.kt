/*
 * Each collect call collects the source afresh and routes every list through
 * BuiltinAgentsCollector, so built-in agents lead each emission.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.Agent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class BuiltinAgentsFlow(
    private val source: Flow<List<Agent>>
) : Flow<List<Agent>> {
    override suspend fun collect(collector: FlowCollector<List<Agent>>) {
        source.collect(BuiltinAgentsCollector(collector))
    }
}
