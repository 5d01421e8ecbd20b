/*
 * Fills renameTarget with a VolumeHead's id and label; true in the third NodeRef field marks the
 * target as a volume.
 */
package com.daltedex.novel.ui

import androidx.compose.runtime.MutableState

private class VolumeRenameAction(
    private val row: BodyRow,
    private val renameTarget: MutableState<NodeRef?>,
) : () -> Unit {
    override fun invoke() {
        renameTarget.value =
            NodeRef((row as BodyRow.VolumeHead).volume.id, row.label, true)
    }
}
