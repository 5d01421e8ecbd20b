/*
 * Opens the resume chapter via onOpenChapter, and does nothing when resume is null.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.Chapter

private class ResumeOpenAction(
    private val resume: Chapter?,
    private val onOpenChapter: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        resume?.let { onOpenChapter(it.id) }
    }
}
