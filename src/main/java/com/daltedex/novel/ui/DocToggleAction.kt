/*
 * Flips a document node's entry in openDocs, using the isOpen value captured when the action was
 * built; for example, isOpen true writes false.
 */
package com.daltedex.novel.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.daltedex.novel.data.DocNode

private class DocToggleAction(
    private val openDocs: SnapshotStateMap<String, Boolean>,
    private val node: DocNode,
    private val isOpen: Boolean,
) : () -> Unit {
    override fun invoke() {
        openDocs[node.id] = !isOpen
    }

}
