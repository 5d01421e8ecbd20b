/*
 * Sets a VolumeHead's entry in openVolumes to the opposite of that row's open flag; other row
 * kinds fail the cast.
 */
package com.daltedex.novel.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap

private class VolumeToggleAction(
    private val openVolumes: SnapshotStateMap<String, Boolean>,
    private val row: BodyRow,
) : () -> Unit {
    override fun invoke() {
        openVolumes[(row as BodyRow.VolumeHead).volume.id] = !row.open
    }

}
