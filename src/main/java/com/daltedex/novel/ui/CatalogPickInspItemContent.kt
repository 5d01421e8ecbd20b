/*
 * Renders one entry of an inspiration list inside a lazy list's items block and reports taps
 * through onPick. The lazy list calls invoke with the row index and a composer. Invoke folds
 * change bits for scope and index into dirty, then either composes the entry or skips to the group
 * end. Composing looks up items[index], remembers a click lambda bound to that item, and emits a
 * bordered card with a tag, a shortened title, an arrow and the full text. The replace-group calls
 * and the trace calls on the composer must stay paired on the composing branch.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.daltedex.novel.data.InspItem
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.InkFaint
import com.daltedex.novel.ui.theme.InkSoft
import com.daltedex.novel.ui.theme.Line

/**
 * 灵感列表 items() 的条目内容：显示“灵感”标签、截断标题与全文，点击条目回调 [onPick]。
 */
internal class CatalogPickInspItemContent(
    private val items: List<InspItem>,
    private val onPick: (InspItem) -> Unit
) :
    Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @OptIn(InternalComposeApi::class)
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
            sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
            var dirty = changed
            // Bits in 0b0110 carry what the caller already knows about scope; only when they are
            // zero is composer.changed asked, giving 0b0100 for changed and 0b0010 for unchanged.
            if (changed and 0b0110 == 0) {
                dirty = changed
                    .or(
                        if (composer.changed(scope)) {
                            0b0100
                        } else {
                            0b0010
                        }
                    )
            }
            // Index is handled the same way in bits 0b110000; for example changed=0 with scope
            // unchanged and index changed gives dirty 0b100010.
            if (changed and 0b110000 == 0) {
                dirty = dirty.or(if (composer.changed(index)) 0b100000 else 0b010000)
            }
            // The first argument is false only when dirty has bits 7, 4 and 1 set and bit 0 clear.
            // This code sets only bits 1, 2, 4 and 5, so bit 7 can only come from changed. With
            // dirty 0b100010 the masked value is 0b10, so the entry composes.
            if (composer.shouldExecute(dirty and 0b10010011 != 0b10010010, dirty and 0b0001)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        802480018,
                        dirty,
                        -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                    )
                }
                // List indexing throws IndexOutOfBoundsException if index falls outside items.
                val item = items[index]
                // Must be closed by endReplaceGroup on this same branch, after the content lambda
                // has run.
                composer.startReplaceGroup(-1976914527)
                sourceInformation(composer, "CN(it)*614@21363L17,608@21051L1421:CatalogDrawer.kt#mu9xsx")
                // 点击回调按 onPick 与 item 记忆
                val remembered = run {
                    sourceInformationMarkerStart(composer, -1726330842, "CC(remember):CatalogDrawer.kt#9igjgp")
                    // The click lambda is rebuilt when onPick or item compares as changed, or when
                    // no value is stored yet. Otherwise the stored lambda is reused, so clickable
                    // keeps the same onClick instance across recompositions.
                    val invalid = composer.changed(onPick) or
                        composer.changed(item)
                    val cached = composer.rememberedValue()
                    val result = if (invalid || cached == Composer.Empty) {
                        val action: () -> Unit = { onPick(item) }
                        composer.updateRememberedValue(action)
                        action
                    } else {
                        cached
                    }
                    sourceInformationMarkerEnd(composer)
                    result
                }
                @Suppress("UNCHECKED_CAST")
                val onClick = remembered as () -> Unit
                val content: @Composable () -> Unit = {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 6f.dp)
                            .clip(RoundedCornerShape(11f.dp))
                            .border(1f.dp, Line, RoundedCornerShape(11f.dp))
                            .clickable(
                                onClick = onClick,
                            )
                            .padding(horizontal = 11f.dp, vertical = 8f.dp)
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            TypeTag("灵感")
                            Spacer(
                                modifier = Modifier
                                    .width(7f.dp)
                            )
                            // The title keeps at most 13 characters and appends an ellipsis only
                            // when the text is longer. A 20-character text shows its first 13
                            // characters plus the ellipsis, while a 13-character text shows whole.
                            // weight(1f) gives it the space left between the tag and the arrow.
                            Text(
                                text = "${item.text.take(
                                    n = 13,
                                )}${if (item.text.length > 13) "\u2026" else ""}",
                                color = Ink,
                                modifier = Modifier
                                    .weight(1f),
                                fontSize = 12.5.sp,
                                fontWeight = FontWeight.Medium,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                            Spacer(
                                modifier = Modifier
                                    .width(7f.dp)
                            )
                            Text(
                                text = "\u203a",
                                color = InkFaint,
                                fontSize = 15.sp,
                            )
                        }
                        Spacer(
                            modifier = Modifier
                                .height(5f.dp)
                        )
                        // The full text follows the title with no line limit or overflow setting.
                        Text(
                            text = item.text,
                            color = InkSoft,
                            fontSize = 11.5.sp,
                            lineHeight = 17.sp,
                        )
                    }
                }
                // 编译后的可组合 lambda 即 (Composer, Int) -> Unit，用当前 composer 直接执行
                @Suppress("UNCHECKED_CAST")
                (content as (Composer, Int) -> Unit)(composer, 0)
                composer.endReplaceGroup()
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                // Reached when shouldExecute returns false; the group's previously composed
                // content is kept as it was.
                composer.skipToGroupEnd()
            }
    }
}
