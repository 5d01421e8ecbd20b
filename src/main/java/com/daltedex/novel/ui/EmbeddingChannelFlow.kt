/*
 * Collects the channel-list flow anew on each collect call and reduces every list to one Boolean
 * through EmbeddingChannelCollector.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.AiChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class EmbeddingChannelFlow(
    private val source: Flow<List<AiChannel>>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(EmbeddingChannelCollector(collector))
    }
}
