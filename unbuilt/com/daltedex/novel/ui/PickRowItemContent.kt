/*
 * Draws one pick-list entry by index: header models become a small faint label, keyed models
 * become a PickRow, and non-header models with a null key draw nothing. A row is checked when its
 * encoded key is in the shared picked set, and it is current when its key equals currentKey.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.daltedex.novel.data.Book
import com.daltedex.novel.data.TextKey
import com.daltedex.novel.data.encodeContextKey
import com.daltedex.novel.ui.theme.InkFaint

internal class PickRowItemContent(
    private val items: List<PickRowModel>,
    private val currentKey: TextKey?,
    private val book: Book,
    private val pickedDelegate: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(i: Int) {
        val model = items[i]
        if (model.isHeader) {
            Text(
                text = model.label,
                modifier = Modifier.padding(start = 4.dp, top = 12.dp, bottom = 4.dp),
                color = InkFaint,
                fontSize = 10.sp,
            )
        } else {
            model.key?.let { key ->
                val checked = pickedDelegate.value.contains(encodeContextKey(key))
                val label = model.label
                val words = model.words
                val depth = model.depth
                val isCurrent = key == currentKey
                // checked is a remember key because PickToggle captures it when built; without it,
                // a stale toggle would keep passing the same inverted value.
                val onToggle = remember(book, pickedDelegate, key, checked) {
                    PickToggle(key, checked, book, pickedDelegate)
                }
                PickRow(label, words, depth, checked, isCurrent, onToggle)
            }
        }
    }
}
