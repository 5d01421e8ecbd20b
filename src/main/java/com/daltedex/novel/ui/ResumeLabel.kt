/*
 * Composable label: it shows a placeholder when resume is null, and otherwise shows the chapter's
 * display text built from its position in orderOf.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.daltedex.novel.data.Chapter

import java.util.HashMap

private class ResumeLabel(
    private val resume: Chapter?,
    private val orderOf: HashMap<String, Int>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            if (resume == null) {
                "还没有章节"
            } else {
                "继续写 · ${resume.display(orderOf[resume.id] ?: 0)}"
            },
            fontSize = 15.sp,
        )
    }
}
