/*
 * Renders one catalog list entry. Header items show only their label as small faint spaced text.
 * Every other item becomes a CatalogRow, and its tap behaviour depends on selecting.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.daltedex.novel.data.TextKey
import com.daltedex.novel.ui.theme.InkFaint

@Composable
internal fun CatalogListItemContent(
    item: PoolItem,
    currentKey: TextKey?,
    selecting: Boolean,
    onOpenItem: (TextKey) -> Unit,
    onToggleSent: (TextKey) -> Unit,
    onExportItem: (TextKey) -> Unit,
) {
    if (item.isHeader) {
        Text(
            item.label,
            modifier = Modifier.padding(start = 8.dp, top = 12.dp, bottom = 5.dp),
            color = InkFaint,
            fontSize = 10.sp,
            letterSpacing = 1.5.sp
        )
        // Returning here leaves headers with no row, no highlight and no click handlers.
        return
    }
    val isCurrent = item.key == currentKey
    // Tapping an item toggles it while selecting and opens it otherwise, and a long press exports
    // it. Items with a null key ignore both. Each remembered lambda is rebuilt only when its
    // listed inputs change.
    CatalogRow(
        item = item,
        isCurrent = isCurrent,
        onClick = remember(item, selecting, onOpenItem, onToggleSent) {
            { item.key?.let { if (selecting) onToggleSent(it) else onOpenItem(it) } }
        },
        onLongPress = remember(item, onExportItem) { { item.key?.let { onExportItem(it) } } },
    )
}
