/*
 * Opens a ChapterRow's chapter by passing its id to onOpenChapter; other row kinds fail the cast.
 */
package com.daltedex.novel.ui

private class ChapterRowOpenAction(
    private val onOpenChapter: (String) -> Unit,
    private val row: BodyRow,
) : () -> Unit {
    override fun invoke() = onOpenChapter((row as BodyRow.ChapterRow).ch.id)

}
