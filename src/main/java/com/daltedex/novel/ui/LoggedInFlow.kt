/*
 * Collecting it collects upstream through LoggedInCollector, so every session emission yields one
 * Boolean, with repeated equal values passed through unchanged.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.CloudApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// 已登录判定：会话流映射成 Boolean
class LoggedInFlow(private val upstream: Flow<CloudApi.Session?>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(LoggedInCollector(collector))
    }
}
