package com.daltedex.novel.ui

import com.daltedex.novel.data.TrashItem

// One trash row's restore action, remembered per row inside the LazyColumn item content.
// `restore()` forwards the captured item to `onRestore`; `invoke` delegates so it
// still reads as a plain `() -> Unit` when passed to TrashRow.
internal class TrashRestoreCallback(
    private val onRestore: (TrashItem) -> Unit,
    private val item: TrashItem,
) : () -> Unit {
    /**
     * Restores only the item captured at construction; a different item needs a new callback.
     */
    fun restore() {
        onRestore(item)
    }

    override fun invoke() = restore()
}
