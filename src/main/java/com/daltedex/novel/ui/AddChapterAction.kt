/*
 * Passes an AddChapter row's volume id to onAddChapter; any other row kind throws
 * ClassCastException.
 */
package com.daltedex.novel.ui

private class AddChapterAction(
    private val onAddChapter: (String) -> Unit,
    private val row: BodyRow,
) : () -> Unit {

    override fun invoke() = onAddChapter((row as BodyRow.AddChapter).volumeId)
}
