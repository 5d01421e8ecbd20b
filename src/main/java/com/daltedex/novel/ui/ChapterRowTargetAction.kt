/*
 * Stores the chapter of a ChapterRow in the chapterTarget Compose state, so composables reading
 * that state see the selected chapter.
 */
package com.daltedex.novel.ui

import androidx.compose.runtime.MutableState

import com.daltedex.novel.data.Chapter

private class ChapterRowTargetAction(
    private val row: BodyRow,
    private val chapterTarget: MutableState<Chapter?>,
) : () -> Unit {
    override fun invoke() {
        chapterTarget.value = (row as BodyRow.ChapterRow).ch
    }
}
