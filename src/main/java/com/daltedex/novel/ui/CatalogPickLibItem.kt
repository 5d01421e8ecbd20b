/*
 * Renders one card of a lazy catalog list, picking the LibItem at the given index from the list
 * passed in. The card is rounded, bordered and clickable, and a click passes that item to onPick.
 * It shows a tag, the item's one-line display name and a trailing icon, with the item's full text
 * below.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.daltedex.novel.data.LibItem
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.InkFaint
import com.daltedex.novel.ui.theme.InkSoft
import com.daltedex.novel.ui.theme.Line

class CatalogPickLibItem(private val items: List<LibItem>, private val onPick: (LibItem) -> Unit) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // An index outside items throws, so the lazy list's item count must come from this same list.
    val item = items[index]
    // Clipping comes before border and clickable so the ripple stays inside the rounded corners.
    // The inner padding comes last, so the padded area is tappable too. The click lambda is
    // remembered per onPick and item.
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .padding(bottom = 6.dp)
        .clip(RoundedCornerShape(11.dp))
        .border(1.dp, Line, RoundedCornerShape(11.dp))
        .clickable(onClick = remember(onPick, item) { { onPick(item) } })
        .padding(horizontal = 11.dp, vertical = 8.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        // The same fixed tag label is shown for every item.
        TypeTag("随手记")
        Spacer(Modifier.width(7.dp))
        // weight(1f) gives the title the leftover width and pins the icon to the right. A long
        // title is cut to one line with an ellipsis.
        Text(
          item.display,
          modifier = Modifier.weight(1f),
          color = Ink,
          fontSize = 12.5.sp,
          fontWeight = FontWeight.Medium,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis
        )
        Spacer(Modifier.width(7.dp))
        LeziIcon("chev", 15.dp, InkFaint)
      }
      Spacer(Modifier.height(5.dp))
      // No maxLines is set, so the card grows to fit the whole text.
      Text(
        item.text,
        color = InkSoft,
        fontSize = 11.5.sp,
        lineHeight = 17.sp
      )
    }
  }
}
