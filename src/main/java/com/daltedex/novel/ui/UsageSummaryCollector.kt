/*
 * Turns each emitted list of usage days into one summary via summarizeUsage, giving one downstream
 * emission per upstream list, even an empty one.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.UsageDay
import com.daltedex.novel.data.UsageSummary
import com.daltedex.novel.data.summarizeUsage
import kotlinx.coroutines.flow.FlowCollector

class UsageSummaryCollector(private val downstream: FlowCollector<UsageSummary>) : FlowCollector<List<UsageDay>> {
    override suspend fun emit(value: List<UsageDay>) {
        downstream.emit(summarizeUsage(value))
    }
}
