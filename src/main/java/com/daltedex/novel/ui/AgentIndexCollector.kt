/*
 * For each emitted string, sends downstream the view model's current index for it, raised to 0
 * when negative (for example, -1 becomes 0).
 */
package com.daltedex.novel.ui

import kotlinx.coroutines.flow.FlowCollector

internal class AgentIndexCollector(
    private val downstream: FlowCollector<Int>,
    private val model: AppViewModel
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        downstream.emit(model.indexOfAgentNow(value).coerceAtLeast(0))
    }
}
