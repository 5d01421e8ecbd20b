/*
 * Collecting it collects upstream through UsageSummaryCollector, so a summary is recomputed from
 * each emitted list, and nothing is cached between emissions or collections.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.UsageDay
import com.daltedex.novel.data.UsageSummary
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// 用量汇总：把用量记录流映射成 UsageSummary
class UsageSummaryFlow(private val upstream: Flow<List<UsageDay>>) : Flow<UsageSummary> {
    override suspend fun collect(collector: FlowCollector<UsageSummary>) {
        upstream.collect(UsageSummaryCollector(collector))
    }
}
