package com.daltedex.novel.ui

import kotlinx.coroutines.flow.FlowCollector

private class AtBottomCollector<T>(
    private val atBottom: androidx.compose.runtime.State<Boolean>,
    private val follow: androidx.compose.runtime.MutableState<Boolean>,
) : kotlinx.coroutines.flow.FlowCollector<Boolean> {
    // When the emitted flag turns false, follow takes the current at-bottom value.
    override suspend fun emit(value: Boolean) {
        // A true emission leaves follow untouched; following is only re-evaluated when the flag
        // drops.
        if (!value) follow.value = atBottom.value
    }
}
