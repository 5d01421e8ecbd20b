/*
 * Opens a Hit row's chapter by passing its id to onOpenChapter.
 */
package com.daltedex.novel.ui

private class HitOpenAction(
    private val onOpenChapter: (String) -> Unit,
    private val row: BodyRow,
) : () -> Unit {
    override fun invoke() = onOpenChapter((row as BodyRow.Hit).ch.id)
}
