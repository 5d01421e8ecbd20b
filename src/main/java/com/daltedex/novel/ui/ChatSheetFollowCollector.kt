/*
 * When the collected flow emits false, sets follow to whether the list is currently at the bottom;
 * true emissions leave follow unchanged.
 */
package com.daltedex.novel.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class ChatSheetFollowCollector(
    private val atBottom: State<Boolean>,
    private val follow: MutableState<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) follow.value = atBottom.value
    }
}
