package com.daltedex.novel.ui

import androidx.compose.runtime.MutableState
import com.daltedex.novel.data.TrashItem

// One trash row's purge action, remembered per row inside the LazyColumn item content.
// `purge()` records the captured item as the pending-purge confirmation target;
// `invoke` delegates so it still reads as a plain `() -> Unit` for TrashRow.
internal class TrashPurgeCallback(
    private val item: TrashItem,
    private val pendingPurge: MutableState<TrashItem?>,
) : () -> Unit {
    fun purge() {
        // Only marks the item for confirmation; nothing is purged here, and a later tap replaces
        // the target.
        pendingPurge.value = item
    }

    override fun invoke() = purge()
}
