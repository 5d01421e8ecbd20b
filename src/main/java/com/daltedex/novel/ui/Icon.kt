/*
 * Draws small line icons from a fixed table of path strings and dot triples laid out on a 24-unit
 * grid. LeziIcon looks up a name's spec, takes its parsed Path objects from a cache that pathsOf
 * fills lazily, then maps the 24-unit grid onto the canvas. It strokes every path and fills every
 * dot in one color. The rotation tweens toward the requested angle instead of jumping, and a name
 * missing from the table draws nothing.
 */
package com.daltedex.novel.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.daltedex.novel.ui.theme.Ink

/** 图标规格：描边路径 + 实心点（x, y, 半径）。 */
private data class IconSpec(
    val strokes: List<String> = emptyList(),
    val dots: List<Triple<Float, Float, Float>> = emptyList(),
)

/** 24 格描边风格图标；未知名称不绘制任何内容。 */
@Composable
fun LeziIcon(
    name: String,
    size: Dp = 20.dp,
    tint: Color? = null,
    stroke: Float = 1.7f,
    rotate: Float = 0f,
    modifier: Modifier = Modifier,
) {
    /**
     * Returning here, before any state or Canvas exists, means an unknown name emits no layout
     * node, so it takes up no space at all.
     */
    val spec = Icons[name] ?: return
    /**
     * Keyed on name so the lookup reruns only when the name changes; the shared cache in pathsOf
     * means each name is parsed at most once across all call sites.
     */
    val paths = remember(name) { pathsOf(name) }
    val color = tint ?: Ink
    /**
     * The animation starts at the first rotate value and tweens over 220 ms to later ones; going
     * from 0 to 90 passes through the angles in between.
     */
    val angle by animateFloatAsState(rotate, tween(220, easing = Motion.Standard), label = "iconRotate")
    Canvas(modifier.size(size)) {
        // u is pixels per grid unit, for example a 20dp icon at density 2 gives a 40px min
        // dimension and u = 40 / 24 ≈ 1.667. Using minDimension keeps the shape square in a
        // non-square canvas, anchored at the top-left.
        val u = this.size.minDimension / 24f
        // The rotation is listed first, so it acts on the already-scaled drawing and pivots around
        // the canvas center in pixels.
        withTransform({
            if (angle != 0f) {
                rotate(angle, pivot = center)
            }
            scale(u, u, pivot = Offset.Zero)
        }) {
            // Width is in grid units because it sits inside the scale, so 1.7 becomes 1.7 × 1.667
            // ≈ 2.83px in the example above, and line weight grows with icon size.
            val st = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round)
            // Paths are only stroked, so closed shapes such as the rectangles in grid show as
            // outlines, not fills.
            paths.forEach { drawPath(it, color, style = st) }
            // Dots are filled circles given in grid units; a radius of 1.6 becomes about 2.67px at
            // u ≈ 1.667.
            spec.dots.forEach { (x, y, r) -> drawCircle(color, radius = r, center = Offset(x, y)) }
        }
    }
}

/**
 * Holds one list per requested name and is never cleared, so every LeziIcon showing a given name
 * draws the same Path objects.
 */
private val parsed = HashMap<String, List<Path>>()

/**
 * A name missing from Icons maps to an empty list, which is also stored. Each stroke string gets a
 * fresh PathParser and its own Path.
 */
private fun pathsOf(name: String): List<Path> =
    parsed.getOrPut(name) { (Icons[name]?.strokes ?: emptyList()).map { PathParser().parsePathString(it).toPath(Path()) } }

// 各图标的路径（24×24 坐标），每条字符串解析为一条独立的 Path。
private val Icons: Map<String, IconSpec> = mapOf(
    "search" to IconSpec(listOf("M4 11a7 7 0 1 0 14 0a7 7 0 1 0 -14 0", "M16.5 16.5L21 21")),
    "plus" to IconSpec(listOf("M12 5v14M5 12h14")),
    "mic" to IconSpec(listOf("M12 3a3 3 0 0 0 -3 3v6a3 3 0 0 0 6 0V6a3 3 0 0 0 -3 -3", "M5 11v1a7 7 0 0 0 14 0v-1", "M12 19v3")),
    "back" to IconSpec(listOf("M15 5l-7 7 7 7")),
    "chev" to IconSpec(listOf("M9 6l6 6-6 6")),
    "more" to IconSpec(dots = listOf(Triple(5f, 12f, 1.6f), Triple(12f, 12f, 1.6f), Triple(19f, 12f, 1.6f))),
    "grip" to IconSpec(dots = listOf(
        Triple(9f, 7f, 1.5f), Triple(15f, 7f, 1.5f), Triple(9f, 12f, 1.5f),
        Triple(15f, 12f, 1.5f), Triple(9f, 17f, 1.5f), Triple(15f, 17f, 1.5f))),
    "book" to IconSpec(listOf("M4 19V6a2 2 0 012-2h5v15H6a2 2 0 00-2 2z", "M20 19V6a2 2 0 00-2-2h-5v15h5a2 2 0 012 2z")),
    "chart" to IconSpec(listOf("M5 20V12M12 20V5M19 20v-5")),
    "spark" to IconSpec(listOf("M12 4l1.8 5.2L19 11l-5.2 1.8L12 18l-1.8-5.2L5 11l5.2-1.8z")),
    "user" to IconSpec(listOf("M8.5 8.5a3.5 3.5 0 1 0 7 0a3.5 3.5 0 1 0 -7 0", "M5 20c0-3.6 3.1-5.5 7-5.5s7 1.9 7 5.5")),
    "chat" to IconSpec(listOf("M20 12a7.5 7.5 0 01-7.5 7.5H9l-4 2.5v-4.4A7.5 7.5 0 0112.5 4.5 7.5 7.5 0 0120 12z")),
    "send" to IconSpec(listOf("M4.5 12L20 5l-4 15-5.5-5.5z", "M10.5 14.5L20 5")),
    "close" to IconSpec(listOf("M6 6l12 12M18 6L6 18")),
    "doc" to IconSpec(listOf("M6 3h8l4 4v14H6z", "M14 3v4h4")),
    "image" to IconSpec(listOf("M4 5h16v14H4z", "M4 16l4.5-4.5 3.5 3.5 3-3L20 16", "M9 9.5a1 1 0 1 1 0-.01")),
    "folder" to IconSpec(listOf("M3 7a2 2 0 012-2h4l2 2h8a2 2 0 012 2v9a2 2 0 01-2 2H5a2 2 0 01-2-2z")),
    "tag" to IconSpec(listOf("M11 3H4v7l9 9 7-7z", "M6.3 6.5a1.2 1.2 0 1 0 2.4 0a1.2 1.2 0 1 0 -2.4 0")),
    "clock" to IconSpec(listOf("M4 12a8 8 0 1 0 16 0a8 8 0 1 0 -16 0", "M12 8v4.5l3 1.8")),
    "trash" to IconSpec(listOf("M4 7h16M9 7V4h6v3M6 7l1 13h10l1-13")),
    "gear" to IconSpec(listOf("M9 12a3 3 0 1 0 6 0a3 3 0 1 0 -6 0", "M12 3v2.5M12 18.5V21M3 12h2.5M18.5 12H21M5.6 5.6l1.8 1.8M16.6 16.6l1.8 1.8M18.4 5.6l-1.8 1.8M7.4 16.6l-1.8 1.8")),
    "slider" to IconSpec(listOf("M4 7h8M18 7h2M4 12h3M13 12h7M4 17h8M18 17h2", "M12.8 7a2.2 2.2 0 1 0 4.4 0a2.2 2.2 0 1 0 -4.4 0", "M7.8 12a2.2 2.2 0 1 0 4.4 0a2.2 2.2 0 1 0 -4.4 0", "M12.8 17a2.2 2.2 0 1 0 4.4 0a2.2 2.2 0 1 0 -4.4 0")),
    "expand" to IconSpec(listOf("M4 9V4h5M20 15v5h-5M20 9V4h-5M4 15v5h5")),
    "undo" to IconSpec(listOf("M9 7L4.5 11.5L9 16", "M4.5 11.5h9a5.5 5.5 0 0 1 0 11h-3")),
    "redo" to IconSpec(listOf("M15 7L19.5 11.5L15 16", "M19.5 11.5h-9a5.5 5.5 0 0 0 0 11h3")),
    "list" to IconSpec(listOf("M9 6h11", "M9 12h11", "M9 18h11"),
        listOf(Triple(4.6f, 6f, 1.15f), Triple(4.6f, 12f, 1.15f), Triple(4.6f, 18f, 1.15f))),
    "check" to IconSpec(listOf("M5 12.5l4.5 4.5L19 7")),
    "grid" to IconSpec(listOf("M4 4.5h6.2v6.2H4z", "M13.8 4.5H20v6.2h-6.2z", "M4 13.3h6.2v6.2H4z", "M13.8 13.3H20v6.2h-6.2z")),
)
