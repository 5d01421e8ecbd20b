/*
 * Adds tap feedback modifiers to Compose. pressable shrinks to a scale such as these constants,
 * pressDim fades to 0.6 alpha, and blockTouches consumes pointer changes. Both tap modifiers
 * animate a layer property from the pressed state of their own interaction source.
 */
package com.daltedex.novel.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput

/** 按下时的缩放比例。 */
object PressDepth {
    const val Card = 0.97f
    const val Small = 0.94f
}

/** 点按：按下时缩到 [scalePressed]，松开弹回。 */
fun Modifier.pressable(scalePressed: Float = PressDepth.Card, onClick: () -> Unit): Modifier = composed {
    // The same source goes to clickable below, so the pressed state read here comes from its
    // gestures; remember keeps it across recompositions.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    val scale by animateFloatAsState(if (pressed) scalePressed else 1f, tween(Motion.Press, easing = Motion.Standard), label = "pressScale")
    graphicsLayer { scaleX = scale; scaleY = scale }
        .clickable(interactionSource = source, indication = null, onClick = onClick)
}

/** 点按：按下时变淡，不缩放。 */
fun Modifier.pressDim(onClick: () -> Unit): Modifier = composed {
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    val alpha by animateFloatAsState(if (pressed) 0.6f else 1f, tween(Motion.Press, easing = Motion.Standard), label = "pressDim")
    graphicsLayer { this.alpha = alpha }
        .clickable(interactionSource = source, indication = null, onClick = onClick)
}

/** 吞掉落在这块面上的触摸，不让它穿到下层。 */
fun Modifier.blockTouches(): Modifier = pointerInput(Unit) {
    awaitPointerEventScope {
        // Never exits on its own; it runs until the modifier leaves composition, consuming each
        // change so other handlers see it as consumed.
        while (true) awaitPointerEvent().changes.forEach { it.consume() }
    }
}
