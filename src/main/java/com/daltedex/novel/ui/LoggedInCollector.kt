/*
 * Maps each session to true only when it is non-null with a non-blank refresh token; null, empty
 * or whitespace gives false.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.CloudApi
import kotlinx.coroutines.flow.FlowCollector

class LoggedInCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<CloudApi.Session?> {
    override suspend fun emit(value: CloudApi.Session?) {
        downstream.emit(value != null && value.refresh.isNotBlank())
    }
}
