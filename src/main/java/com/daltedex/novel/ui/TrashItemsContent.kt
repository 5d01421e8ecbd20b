/*
 * Renders one trash row per LazyColumn index from a snapshot list, formatting the deletion age
 * against a shared now and wrapping restore and purge in per-row remembered callbacks for
 * TrashRow.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.daltedex.novel.data.TrashItem

// Row content lambda for an item-only LazyColumn (trash). Captures the snapshot list +
// shared state.
internal class TrashItemsContent(
    private val items: List<TrashItem>,
    private val now: Long,
    private val onRestore: (TrashItem) -> Unit,
    private val pendingPurge: MutableState<TrashItem?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must come from the same list snapshot.
        val item = items[index]
        val ago = agoLabel(item.deletedAt, now)
        val restore = remember(onRestore, item) { TrashRestoreCallback(onRestore, item) }
        // Purging only sets the shared pending-purge item.
        val purge = remember(item) { TrashPurgeCallback(item, pendingPurge) }
        TrashRow(item, ago, restore, purge)
    }
}
