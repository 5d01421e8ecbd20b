/*
 * Renders one catalog entry by list index, drawing either a header caption or a row that opens on
 * click and exports on long press.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.daltedex.novel.data.TextKey
import com.daltedex.novel.ui.theme.InkFaint

private class CatalogListItem(
    private val items: List<PoolItem>,
    private val currentKey: TextKey?,
    private val onOpenItem: (PoolItem) -> Unit,
    private val onExportItem: (TextKey) -> Unit
) {
    // Headers render as small captions, other entries as clickable rows.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) = with(scope) {
        // The index must lie within items, the list captured when this object was built.
        val it = items[index]
        // Long press passes the key on only when it is non-null, so keyless entries ignore it.
        if (it.isHeader) Text(
            it.label,
            Modifier.padding(start = 8.dp, top = 12.dp, bottom = 5.dp),
            color = InkFaint, fontSize = 10.sp, letterSpacing = 1.5.sp
        ) else CatalogRow(it, isCurrent = it.key == currentKey, onClick = { onOpenItem(it) }, onLongPress = { it.key?.let { key -> onExportItem(key) } })
    }
}
