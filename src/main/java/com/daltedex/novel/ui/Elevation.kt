/*
 * Draws two theme-aware surfaces from LocalLeziColors: a gradient strip that fades from black to
 * transparent, and a card container for column content. Both read isDark to strengthen shadows.
 * CardSurface also branches on glass, handing drawing to controlSurface instead of its own shadow,
 * clip, background and border chain.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.daltedex.novel.ui.theme.LocalLeziColors
import com.daltedex.novel.ui.theme.controlSurface
import com.daltedex.novel.ui.theme.Line

@Composable
@Suppress("MagicNumber")
fun BarShadow(height: Dp = 10.dp, alpha: Float = 0.075f) {
    val c = LocalLeziColors.current
    Box(
        Modifier
            .fillMaxWidth()
            .height(height)
            .drawBehind {
                // Dark themes ignore the alpha parameter and use 0.34. With the light default of
                // 0.075, the stops come out as 0.075, about 0.041, about 0.0135, then transparent.
                val a = if (c.isDark) 0.34f else alpha
                val b =
                    Brush.verticalGradient(
                        0f to Color.Black.copy(alpha = a),
                        0.22f to Color.Black.copy(alpha = a * 0.55f),
                        0.55f to Color.Black.copy(alpha = a * 0.18f),
                        1f to Color.Transparent,
                    )
                // The rect fills the whole Box, so the height parameter sets how long the fade
                // runs.
                drawRect(b)
            },
    )
}

/** Content card surface: elevation on day/night, glass on glass themes. */
@Composable
fun CardSurface(
    modifier: Modifier = Modifier,
    radius: Dp = 12.dp,
    elevation: Dp = 8.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = LocalLeziColors.current
    val shape = RoundedCornerShape(radius)
    val m =
        if (c.glass) {
            modifier
                .fillMaxWidth()
                .controlSurface(shape = shape, color = c.paperCard, elevation = elevation)
        } else {
            // Shadow comes before clip, with clip set to false, so the shadow draws outside the
            // rounded shape. The later clip trims only the background and content to the corners.
            // Dark themes also get a 1.dp Line border on the same shape.
            modifier
                .fillMaxWidth()
                .shadow(
                    elevation = elevation,
                    shape = shape,
                    clip = false,
                    ambientColor = Color.Black.copy(alpha = if (c.isDark) 0.4f else 0.06f),
                    spotColor = Color.Black.copy(alpha = if (c.isDark) 0.5f else 0.1f),
                )
                .clip(shape)
                .background(c.paperCard)
                .then(if (c.isDark) Modifier.border(1.dp, Line, shape) else Modifier)
        }
    // In both branches, fillMaxWidth is appended after the caller's modifier.
    Column(modifier = m, content = content)
}
