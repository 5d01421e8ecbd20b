/*
 * Replaces the state's value with the view model's snapshot metadata list, so Compose readers of
 * that state recompose.
 */
package com.daltedex.novel.ui

import androidx.compose.runtime.MutableState
import com.daltedex.novel.data.SnapshotStore

fun timelineLoad(vm: AppViewModel, timelineState: MutableState<List<SnapshotStore.Meta>>) {
    timelineState.value = vm.loadSnapshots()
}
