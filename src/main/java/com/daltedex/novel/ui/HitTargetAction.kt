/*
 * Stores a Hit row's chapter in chapterTarget, as ChapterRowTargetAction does for ChapterRow rows.
 */
package com.daltedex.novel.ui

import androidx.compose.runtime.MutableState

import com.daltedex.novel.data.Chapter

private class HitTargetAction(
    private val row: BodyRow,
    private val chapterTarget: MutableState<Chapter?>,
) : () -> Unit {
    override fun invoke() {
        chapterTarget.value = (row as BodyRow.Hit).ch
    }
}
