/*
 * Returns the composable that draws one chapter chip per lazy-list index. It casts the item to
 * LibChapter and compares the index with section to pick colors. A tap goes through
 * docSectionClick, so onSection receives the index. Every element of items must be a LibChapter,
 * or the cast throws.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.daltedex.novel.data.LibChapter
import com.daltedex.novel.ui.theme.Accent
import com.daltedex.novel.ui.theme.InkSoft
import com.daltedex.novel.ui.theme.Line
import com.daltedex.novel.ui.theme.OnAccent

// Chapter chip: the chip at the current section is highlighted, tapping selects that section.
fun docBodyItemContent(items: List<Any?>, section: Int, onSection: Function1<Int, Unit>): @Composable LazyItemScope.(Int) -> Unit{
    return { i ->
        val chapter = items[i] as LibChapter
        // With section 3, only index 3 gets the accent fill and border and the on-accent text.
        // Every other chip stays transparent with a line-colored border. A section that matches no
        // index highlights nothing.
        val selected = i == section
        Text(
            text = chapter.title.take(12),
            modifier = Modifier.clip(CircleShape).background(color = (if (selected) (
                    Accent) else Color.
            Transparent))
            .border(1.dp, color = (if (selected) (
                    Accent) else Line),
            CircleShape).clickable(onClick = remember(onSection, i) { docSectionClick(onSection, i) })
            .padding(horizontal = 11.dp, vertical = 6.dp),
            color = (if (selected) (
                    OnAccent) else InkSoft),
            fontSize = 11.
            sp,
            maxLines = 1,
        )
    }
}
