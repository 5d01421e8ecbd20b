/*
 * Replaces the timeline state with the view model's snapshot metadata, so composables reading that
 * state recompose.
 */
package com.daltedex.novel.ui

import androidx.compose.runtime.MutableState
import com.daltedex.novel.data.SnapshotStore

private fun loadTimeline(vm: AppViewModel, timeline: MutableState<List<SnapshotStore.Meta>>) {
    timeline.value = vm.loadSnapshots()
}
