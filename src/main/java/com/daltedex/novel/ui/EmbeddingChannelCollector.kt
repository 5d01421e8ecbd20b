/*
 * Emits true if any channel has the embedding kind's id and is configured. An empty list, or one
 * without such a channel, emits false.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.AiChannel
import com.daltedex.novel.data.AiChannelKind
import kotlinx.coroutines.flow.FlowCollector

internal class EmbeddingChannelCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<List<AiChannel>> {
    override suspend fun emit(value: List<AiChannel>) {
        downstream.emit(value.any { it.kind == AiChannelKind.EMBEDDING.id && it.configured })
    }
}
