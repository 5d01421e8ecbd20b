package com.daltedex.novel.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextIndent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.ui.theme.inkFaint
import kotlin.math.abs

private val FirstLineIndent = TextIndent(firstLine = 32.sp)

// Applies an edit to a paragraph field; a typed line break splits the paragraph in two.
private fun onFieldValueChange(
    prevSame: IntArray,
    onTextChange: (String) -> Unit,
    haptic: HapticFeedback,
    onSplit: (String, String) -> Unit,
    fieldValue: MutableState<TextFieldValue>,
    lastLineCount: MutableIntState,
    newValue: TextFieldValue
) {
    val beforeLen = fieldValue.value.text.length
    // A negative value means no text edit has been recorded yet, so the current length stands in
    // as the previous length.
    val prevLen = if (prevSame[0] >= 0) prevSame[0] else beforeLen
    val sameText = newValue.text == fieldValue.value.text
    when {
        // A change to the selection or composition only: store it, but fire no callbacks and leave
        // the recorded length alone.
        sameText -> fieldValue.value = newValue
        else -> {
            prevSame[0] = newValue.text.length
            fieldValue.value = newValue
            val idx = newValue.text.indexOf('\n')
            if (idx < 0) {
                // One character longer than the last edit counts as a typed character
                if (newValue.text.length == prevLen + 1) lastLineCount.intValue += 1
                onTextChange(newValue.text)
            } else {
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                // Only the first line break splits. "ab\ncd\nef" becomes "ab" and "cd\nef", and
                // the joined text never reaches onTextChange.
                onSplit(newValue.text.substring(0, idx), newValue.text.substring(idx + 1))
            }
        }
    }
}

private fun onFocusUpdate(focused: MutableState<Boolean>, onFocused: (Boolean) -> Unit, state: FocusState) {
    // Fires only on a real change, so repeated events with the same focus state stay silent.
    if (state.isFocused != focused.value) {
        focused.value = state.isFocused
        onFocused(state.isFocused)
    }
}

// Reports the cursor's top edge once it has moved by at least 4px.
private fun onCursorLayout(
    onCursorTop: (Float) -> Unit,
    fieldValue: MutableState<TextFieldValue>,
    cursorTop: MutableFloatState,
    layout: TextLayoutResult
) {
    // The stored selection can be newer than this layout, so it is clamped to the laid-out text
    // length.
    val top = layout.getCursorRect(fieldValue.value.selection.end.coerceIn(0, layout.layoutInput.text.length)).top
    // A negative stored top forces the first report. After that, a move from 100 to 103 is ignored
    // but a move to 104 is reported.
    if (cursorTop.floatValue < 0f || abs(top - cursorTop.floatValue) >= 4f) {
        cursorTop.floatValue = top
        onCursorTop(top)
    }
}

// Pulsing gradient behind a highlighted paragraph, with a vertical progress bar at its left edge.
private fun Modifier.drawHighlight(
    highlight: State<Float>,
    pulse: Animatable<Float, *>,
    color: Color,
    progress: State<Float>
): Modifier = drawBehind {
    val strength = highlight.value
    if (strength <= 0.001f) return@drawBehind
    // With strength 1 and pulse 0.5, alpha is 0.08. The gradient fades to 16% of that at the right
    // edge.
    val alpha = strength * (pulse.value * 0.06f + 0.05f)
    val brush = Brush.horizontalGradient(listOf(color.copy(alpha = alpha), color.copy(alpha = alpha * 0.16f)), startX = 0f, endX = size.width)
    drawRoundRect(brush = brush, topLeft = Offset.Zero, size = size, cornerRadius = CornerRadius(6.dp.toPx()))
    // The bar is centred vertically. With height 200 and progress 0.5 it is 100 tall, starting at
    // y = 50.
    val drawHeight = size.height * progress.value.coerceIn(0f, 1f)
    if (drawHeight > 1f) {
        drawRoundRect(color = color.copy(alpha = strength * 0.45f), topLeft = Offset(0f, (size.height - drawHeight) / 2f), size = Size(2.dp.toPx(), drawHeight), cornerRadius = CornerRadius(1.dp.toPx()))
    }
}

@Composable
private fun ParagraphDecoration(showPlaceholder: Boolean, style: TextStyle, inner: @Composable () -> Unit) {
    Box {
        // Drawn beneath the field with the same first-line indent, so the hint lines up with typed
        // text.
        if (showPlaceholder) Text("\u70b9\u8fd9\u91cc\u5f00\u59cb\u5199\u2026", color = inkFaint, style = style.copy(textIndent = FirstLineIndent))
        inner()
    }
}
