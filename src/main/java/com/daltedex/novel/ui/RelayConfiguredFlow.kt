/*
 * Each collection re-collects the relay flow and emits one readiness Boolean per relay value.
 * Repeated values are not filtered out.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.AiRelay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RelayConfiguredFlow(
    private val source: Flow<AiRelay>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(RelayConfiguredCollector(collector))
    }
}
