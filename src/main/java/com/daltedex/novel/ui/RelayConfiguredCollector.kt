/*
 * Reports a relay as ready only when it is configured and its model name contains non-whitespace
 * text.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.AiRelay
import kotlinx.coroutines.flow.FlowCollector

internal class RelayConfiguredCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<AiRelay> {
    override suspend fun emit(value: AiRelay) {
        downstream.emit(value.configured && value.model.isNotBlank())
    }
}
