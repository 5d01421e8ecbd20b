package com.daltedex.novel.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceIn

private const val EdgeWidth = 1.2f

/**
 * Glass body for a surface: an optional shaped shadow, a clip to [shape], a fill of
 * [tint] (or the theme's paper card colour) with the theme's glass alpha applied, and
 * the lit edge on top.
 */
fun Modifier.glassSurface(
    shape: Shape,
    elevation: Dp = 0.dp,
    tint: Color? = null,
): Modifier = composed {
    val colors = LocalLeziColors.current

    // The shadow follows the shape rather than the bounding rectangle.
    val withShadow =
        if (elevation > 0.dp) {
            // Clipping is left to the clip that follows, so the shadow itself stays outside the
            // clipped body.
            shadow(
                elevation = elevation,
                shape = shape,
                clip = false,
                ambientColor = colors.glassShadow,
                spotColor = colors.glassShadow,
            )
        } else {
            this
        }

    // The shadow must come before the clip, or the clip would cut the shadow away. The edge comes
    // last so it draws over the fill.
    withShadow
        .clip(shape)
        .background((tint ?: colors.paperCard).asGlass(colors.glassAlpha))
        .glassEdge(shape)
}

/**
 * Multiplies rather than replaces the alpha, so an already translucent colour stays fainter. For
 * example, 0.8 times a glass alpha of 0.5 gives 0.4. The clamp keeps the result in 0..1 whatever
 * the glass alpha is.
 */
private fun Color.asGlass(alpha: Float): Color = copy(alpha = (this.alpha * alpha).coerceIn(0f, 1f))

/**
 * Like the glass tint, but applies only half of the glass alpha reduction, so an inset
 * (pressed) surface stays more opaque than a resting one.
 */
fun Color.asGlassInset(alpha: Float): Color =
    copy(alpha = (this.alpha * ((1f + alpha) / 2f)).coerceIn(0f, 1f))

/**
 * A control's body: a plain clipped fill of [color] when glass is off; otherwise a glass
 * surface tinted with [color] and raised by at least 2.dp.
 */
fun Modifier.controlSurface(
    shape: Shape,
    color: Color,
    elevation: Dp = 0.dp,
    inset: Boolean = false,
): Modifier = composed {
    val colors = LocalLeziColors.current
    if (!colors.glass) return@composed clip(shape).background(color)
    val tint = if (inset) color.asGlassInset(colors.glassAlpha) else color.asGlass(colors.glassAlpha)
    // A zero or negative elevation becomes 2.dp, so a glass control always casts a shadow.
    shadow(
        elevation = if (elevation > 0.dp) elevation else 2.dp,
        shape = shape,
        clip = false,
        ambientColor = colors.glassShadow,
        spotColor = colors.glassShadow,
    ).clip(shape).background(tint).glassEdge(shape)
}

/** A box drawn on a glass control surface, or on a plain clipped fill when glass is off. */
@Composable
fun GlassSurface(
    shape: Shape,
    modifier: Modifier = Modifier,
    color: Color? = null,
    elevation: Dp = 0.dp,
    content: @Composable BoxScope.() -> Unit,
) {
    val colors = LocalLeziColors.current
    val base =
        if (colors.glass) {
            Modifier.controlSurface(shape, color ?: colors.paperCard, elevation)
        } else {
            Modifier.clip(shape).background(color ?: colors.paperCard)
        }
    // The caller's modifier goes outside the surface, so its padding lands outside the glass.
    Box(modifier = modifier.then(base), content = content)
}

/**
 * The lit edge: when glass is on, the shape's outline is stroked once in the edge colour
 * and once more with a vertical gradient from the light edge at the top to the dark edge
 * at the bottom.
 */
fun Modifier.glassEdge(shape: Shape): Modifier = composed {
    val colors = LocalLeziColors.current
    val onDraw: ContentDrawScope.() -> Unit =
        remember<ContentDrawScope.() -> Unit>(colors, shape) {
            edge@{
                // Content is drawn first so the strokes sit on top of it.
                drawContent()
                if (!colors.glass) return@edge
                // The outline is always built left-to-right, whatever the layout direction.
                val outline = shape.createOutline(size, LayoutDirection.Ltr, this)
                val path = Path()
                when (outline) {
                    is Outline.Rectangle -> path.addRect(outline.rect)
                    is Outline.Rounded -> path.addRoundRect(outline.roundRect)
                    is Outline.Generic -> path.addPath(outline.path)
                }
                drawPath(path, colors.glassEdge, style = Stroke(width = EdgeWidth))
                // Light edge fading out towards the middle, dark edge fading in towards the bottom.
                drawPath(
                    path,
                    brush =
                        Brush.verticalGradient(
                            0f to colors.glassEdge,
                            0.30f to colors.glassEdge.copy(alpha = colors.glassEdge.alpha * 0.55f),
                            0.55f to Color.Transparent,
                            0.78f to colors.glassEdgeDark.copy(alpha = colors.glassEdgeDark.alpha * 0.6f),
                            1f to colors.glassEdgeDark,
                        ),
                    style = Stroke(width = EdgeWidth),
                )
            }
        }
    drawWithContent(onDraw)
}

/**
 * The page behind the UI: a background fill of [color]. When the theme's paper colour is
 * translucent, an opaque [color] is replaced by the theme's paper sink colour.
 */
@Composable
fun pageBackground(color: Color): Modifier {
    val colors = LocalLeziColors.current
    // Translucent fills pass through; opaque ones only pass through on an opaque paper.
    val fill = if (color.alpha < 1f || colors.paper.alpha >= 1f) color else colors.paperSink
    return Modifier.background(fill)
}
