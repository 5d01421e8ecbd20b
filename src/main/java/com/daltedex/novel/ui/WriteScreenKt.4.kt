package com.daltedex.novel.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.data.ReadingPrefs
import com.daltedex.novel.ui.theme.accent
import com.daltedex.novel.ui.theme.bodyHeadingStyle
import com.daltedex.novel.ui.theme.editorInkFaint
import com.daltedex.novel.ui.theme.editorPaper
import kotlin.math.roundToInt

// Content of the editor's box: the scrolling column of paragraph fields, the cursor and
// focus wiring for each paragraph, and the bottom fade.
@Composable
private fun BoxWithConstraintsScope.writeScreenBoxContent(
    prefs: ReadingPrefs,
    caretLine: MutableState<Triple<Int, Float, Int>>,
    paraMap: MutableMap<Int, Float>,
    scrollState: ScrollState,
    compact: Boolean,
    bottomFade: Float,
    chapterBadge: String?,
    chapterTitle: String,
    paragraphs: MutableState<List<String>>,
    focusRequesters: MutableMap<Int, FocusRequester>,
    pendingCaret: MutableState<CursorSignal>,
    focusedIdx: MutableState<Int?>,
    undoStack: UndoStack,
    commitChanges: (String) -> Unit,
    focusTarget: MutableState<Int?>,
    focusCaret: MutableState<Int>,
    caretSeq: MutableIntState,
) {
    // Blank runway below the last line, proportional to the window height.
    val runway = (maxHeight * 0.28f).coerceIn(96.dp, 220.dp)
    // Paragraph tops and caret offsets are in pixels, so the viewport height is converted once
    // here to match.
    val maxHeightPx = with(LocalDensity.current) { maxHeight.toPx() }

    // Typewriter mode: keep the caret line of the active paragraph centred in the viewport.
    LaunchedEffect(prefs.typewriter, caretLine.value) {
        if (!prefs.typewriter) return@LaunchedEffect
        // The third value is a sequence count, so a repeat report of the same line still restarts
        // this effect.
        val (index, lineY, _) = caretLine.value
        // Paragraph tops arrive only after layout, so an index not yet positioned is skipped, not
        // scrolled to.
        val top = paraMap[index] ?: return@LaunchedEffect
        // Places the caret line at mid-viewport: top 400 px, lineY 30 px and an 800 px viewport
        // give 400 + 30 - 400 = 30.
        val target = top + lineY - maxHeightPx / 2f
        // Lines near the top would give a negative target, so the offset is floored at zero.
        scrollState.animateScrollTo(target.roundToInt().coerceAtLeast(0))
    }

    // The bottom padding is 116 dp plus the runway, so the last paragraph can scroll clear of the
    // 56 dp fade.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(
                start = if (compact) 20.dp else 24.dp,
                top = if (compact) 22.dp else 26.dp,
                end = if (compact) 20.dp else 24.dp,
                bottom = 116.dp + runway,
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (chapterBadge != null) {
            Text(
                chapterBadge,
                color = editorInkFaint,
                fontSize = 11.sp,
                letterSpacing = 0.3.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Spacer(Modifier.height(8.dp))
        }
        Text(chapterTitle, style = bodyHeadingStyle())
        Spacer(Modifier.height(14.dp))
        Box(
            Modifier
                .width(30.dp)
                .height(2.dp)
                .clip(RoundedCornerShape(1.dp))
                .background(accent.copy(alpha = 0.55f))
        )
        Spacer(Modifier.height(18.dp))
        // The placeholder shows only on the first field, and only when every paragraph is blank.
        val empty = paragraphs.value.all { it.isBlank() }
        paragraphs.value.forEachIndexed { i, paragraph ->
            key(i) {
                // Keyed by index, so this requester belongs to a position in the list, not to a
                // paragraph's text.
                val focusRequester = remember { FocusRequester() }
                focusRequesters[i] = focusRequester
                // The y offset is taken within the scrolling column, so it stays fixed as the view
                // scrolls and can be compared with scroll offsets.
                Box(
                    modifier = Modifier.onGloballyPositioned { coords ->
                        paraMap[i] = coords.positionInParent().y
                    },
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Dimming applies only while some other paragraph has focus; with no focus,
                    // nothing is dimmed.
                    val focused = focusedIdx.value
                    // Only the field whose index matches the pending caret gets it, and its seq
                    // lets the same position be requested again.
                    ParagraphField(
                        initialText = paragraph,
                        emptyChapter = empty && i == 0,
                        focusRequester = focusRequester,
                        pendingCaret = pendingCaret.value.takeIf { it.index == i }
                            ?.let { Triple(it.start, it.end, it.seq) },
                        isDimmed = prefs.focusMode && focused != null && focused != i,
                        onFocus = { hasFocus ->
                            if (hasFocus) focusedIdx.value = i
                            else if (focusedIdx.value == i) focusedIdx.value = null
                        },
                        onCommit = { text ->
                            undoStack.record(paragraphs.value)
                            val next = paragraphs.value.toMutableList()
                            next[i] = text
                            paragraphs.value = next
                            focusedIdx.value = i
                            commitChanges(next.joinToString("\n"))
                        },
                        onSplit = { before, after ->
                            undoStack.record(paragraphs.value)
                            val next = paragraphs.value.toMutableList()
                            next[i] = before
                            next.add(i + 1, after)
                            paragraphs.value = next
                            commitChanges(next.joinToString("\n"))
                            focusedIdx.value = i + 1
                            // Move the caret to the start of the new paragraph.
                            focusTarget.value = i + 1
                            focusCaret.value = 0
                        },
                        onMergeUp = {
                            val list = paragraphs.value
                            if (i > 0 && i < list.size) {
                                // The list before the merge is recorded, so undo restores both
                                // paragraphs.
                                undoStack.record(list)
                                val previous = list[i - 1]
                                val next = list.toMutableList()
                                next.removeAt(i)
                                next[i - 1] = previous + list[i]
                                paragraphs.value = next
                                commitChanges(next.joinToString("\n"))
                                focusedIdx.value = i - 1
                                // Caret lands at the join point of the merged paragraph.
                                focusTarget.value = i - 1
                                // "Hello" merged with "world" puts the caret at 5, between the
                                // two.
                                focusCaret.value = previous.length
                            }
                        },
                        onCaretLine = { y ->
                            caretSeq.intValue += 1
                            caretLine.value = Triple(i, y, caretSeq.intValue)
                        },
                    )
                    // Breathing room between paragraphs
                    Spacer(Modifier.height(20.dp))
                }
            }
        }
    }

    // Fades the bottom of the viewport into the page paper.
    Box(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .height(56.dp)
            .background(
                Brush.verticalGradient(
                    0f to editorPaper.copy(alpha = 0f),
                    1f to editorPaper.copy(alpha = bottomFade),
                ),
            ),
    )
}
