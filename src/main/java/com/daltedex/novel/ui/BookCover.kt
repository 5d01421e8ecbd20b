/*
 * Draws a generated book cover without an image. A color is picked from a fixed palette by hashing
 * the book id, so the same id always gets the same cover. BookCover stacks layers in one Box: a
 * shaded diagonal gradient, a spine strip with a thin highlight, a dark bottom fade, then the
 * title, an optional meta line and a done badge. The theme's dark flag only turns off the drop
 * shadow and softens the border.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.ui.theme.LocalLeziColors

/**
 * Six ARGB colors that coverColorOf picks by index, so its modulus follows the array size.
 */
private val CoverColors =
    longArrayOf(
        0xFF2C3A5E,
        0xFF2F4A4E,
        0xFF4A2F3B,
        0xFF3B3A2C,
        0xFF2F3B4A,
        0xFF4A3A2C,
    )

/**
 * Builds a 31-multiplier string hash in Int, where overflow wraps silently. For example, "ab"
 * gives 97*31+98 = 3105, and 3105 % 6 = 3. An empty id stays 0 and maps to index 0.
 */
fun coverColorOf(id: String): Color {
    var h = 0
    for (c in id) {
        h = h * 31 + c.code
    }
    // After overflow h may be negative, and Kotlin's % keeps the sign. Adding the size and taking
    // % again folds any h into 0..5; for example, h = -7 gives -1, then 5.
    val i = ((h % CoverColors.size) + CoverColors.size) % CoverColors.size
    return Color(CoverColors[i])
}

/**
 * Cover colors come only from bookId, so two books with equal ids look the same apart from their
 * texts.
 */
@Composable
fun BookCover(
    bookId: String,
    title: String,
    meta: String?,
    done: Boolean,
    modifier: Modifier = Modifier,
    corner: Dp = 8.dp,
) {
    val dark = LocalLeziColors.current.isDark
    val base = coverColorOf(bookId)
    val shape = RoundedCornerShape(corner)

    // fillMaxWidth followed by aspectRatio 0.75 makes the height the width divided by 0.75, so a
    // 90dp width gives 120dp. The shadow comes before clip so it is drawn outside the rounded
    // shape. The infinite gradient end stretches the light-to-dark diagonal to the bottom-right
    // corner.
    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .aspectRatio(0.75f)
                .shadow(if (dark) 0.dp else 8.dp, shape, clip = false, ambientColor = Color.Black.copy(alpha = if (dark) 0f else 0.10f), spotColor = Color.Black.copy(alpha = if (dark) 0f else 0.20f))
                .clip(shape)
                .background(base)
                .background(
                    Brush.linearGradient(
                        colors = listOf(
                            lerp(base, Color.White, 0.13f),
                            base,
                            lerp(base, Color.Black, 0.20f),
                        ),
                        start = Offset(0f, 0f),
                        end = Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY),
                    ),
                )
                .border(1.dp, Color.White.copy(alpha = if (dark) 0.10f else 0.16f), shape),
        contentAlignment = Alignment.TopStart,
    ) {
        // 书脊
        Box(
            modifier =
                Modifier
                    .align(Alignment.CenterStart)
                    .fillMaxHeight()
                    .width(5.dp)
                    .background(
                        Brush.horizontalGradient(
                            listOf(lerp(base, Color.Black, 0.34f), lerp(base, Color.White, 0.04f)),
                        ),
                    ),
        )
        // Padding is applied before width, so this 1dp highlight starts at 5dp, just right of the
        // 5dp spine.
        Box(
            modifier =
                Modifier
                    .align(Alignment.CenterStart)
                    .fillMaxHeight()
                    .padding(start = 5.dp)
                    .width(1.dp)
                    .background(Color.White.copy(alpha = 0.09f)),
        )

        // 底部暗角
        Box(
            modifier =
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .fillMaxHeight(0.42f)
                    .background(
                        Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.26f))),
                    ),
        )

        // Titles containing CJK characters are laid out vertically, one character per line
        val chinese = title.any { it.code > 0x2e80 }
        // A single character above the threshold is enough, so mixed titles are also laid out
        // vertically.
        if (chinese) {
            // At most the first 8 characters are shown, with no ellipsis. At a 15sp line height
            // that is up to 120sp tall.
            val chars = title.take(8).toCharArray().joinToString("\n")
            Text(
                text = chars,
                fontSize = 13.sp,
                fontFamily = FontFamily.Serif,
                fontWeight = FontWeight.Medium,
                lineHeight = 15.sp,
                letterSpacing = 1.sp,
                textAlign = TextAlign.End,
                color = Color.White.copy(alpha = 0.95f),
                modifier = Modifier.align(Alignment.TopEnd).padding(top = 11.dp, end = 9.dp),
            )
        } else {
            // The 12dp start padding keeps the title clear of the 5dp spine and its 1dp highlight.
            Text(
                text = title,
                fontSize = 13.sp,
                fontFamily = FontFamily.Serif,
                fontWeight = FontWeight.Medium,
                lineHeight = 17.sp,
                color = Color.White.copy(alpha = 0.95f),
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.align(Alignment.TopStart).padding(start = 12.dp, top = 11.dp, end = 9.dp),
            )
        }

        // A null or blank meta draws nothing. The check also smart-casts meta to String for the
        // Text call.
        if (!meta.isNullOrBlank()) {
            Text(
                text = meta,
                fontSize = 8.5.sp,
                letterSpacing = 0.2.sp,
                lineHeight = 11.sp,
                color = Color.White.copy(alpha = 0.62f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.align(Alignment.BottomStart).padding(start = 12.dp, end = 8.dp, bottom = 8.dp),
            )
        }

        // The first padding is a margin from the corner. The second is inner space after the
        // background, so the rounded pill hugs the text.
        if (done) {
            Text(
                text = "完结",
                fontSize = 9.sp,
                color = Color.White.copy(alpha = 0.92f),
                modifier =
                    Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 7.dp, bottom = 7.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(Color.White.copy(alpha = 0.16f))
                        .padding(horizontal = 5.dp, vertical = 2.dp),
            )
        }
    }
}
