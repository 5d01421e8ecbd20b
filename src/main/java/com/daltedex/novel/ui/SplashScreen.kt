/*
 * Shows a full-screen launch overlay that grows an accent dot, brings in a wordmark, pauses, fades
 * out and then calls onDone. One launched coroutine plays the three Animatables in order, and the
 * drawing code reads their current values on each frame. The gone flag is shared by that coroutine
 * and the tap handler, so onDone runs once, whichever of them gets there first, and the overlay
 * then draws nothing.
 */
package com.daltedex.novel.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.R
import com.daltedex.novel.ui.theme.Accent
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.InkFaint
import com.daltedex.novel.ui.theme.Paper
import kotlinx.coroutines.delay

@Composable
fun SplashOverlay(versionName: String, onDone: () -> Unit) {
    // Progress from 0 to 1 that drives both the halo and the dot size.
    val dot = remember { Animatable(0f) }
    val word = remember { Animatable(0f) }
    // Starts at 1 so the overlay is fully opaque until the exit step brings its alpha down to 0.
    val fade = remember { Animatable(1f) }
    // Guards onDone so that it fires at most once.
    val gone = remember { mutableStateOf(false) }

    // Keyed on Unit, so the steps run once, one after another, for about 430 + 330 + 480 + 260 =
    // 1500 ms in total.
    LaunchedEffect(Unit) {
        dot.animateTo(1f, tween(430, easing = Motion.Emphasized))
        word.animateTo(1f, tween(330, easing = Motion.Standard))
        delay(480)
        fade.animateTo(0f, tween(260, easing = Motion.Exit))
        // A tap may already have set gone and called onDone, and this coroutine keeps running
        // after the early return below.
        if (!gone.value) {
            gone.value = true
            onDone()
        }
    }
    // Once dismissed, the overlay draws nothing, while the effect above stays in place.
    if (gone.value) return

    Box(
        Modifier.fillMaxSize()
            .graphicsLayer { alpha = fade.value }
            .background(Paper)
            .pointerInput(Unit) {
                // A tap dismisses the splash right away.
                detectTapGestures {
                    if (!gone.value) {
                        gone.value = true
                        onDone()
                    }
                }
            },
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The mark: an accent dot with a halo that fades as the dot grows.
            Box(Modifier.size(96.dp), contentAlignment = Alignment.Center) {
                // The halo grows as it fades: at dot 0 it is 18 dp at alpha 0.16, at 0.5 it is 53
                // dp at 0.08, and at 1 it is 88 dp and invisible.
                Box(
                    Modifier
                        .size((18 + 70 * dot.value).dp)
                        .background(Accent.copy(alpha = 0.16f * (1f - dot.value)), CircleShape)
                )
                // The solid dot grows from 13 dp to 21 dp.
                Box(Modifier.size((13 + 8 * dot.value).dp).background(Accent, CircleShape))
            }
            Spacer(Modifier.height(22.dp))
            // Wordmark tinted in ink, fading in while it rises into place.
            Image(
                painter = painterResource(R.drawable.lezi_wordmark),
                contentDescription = "乐子小说",
                modifier = Modifier
                    .width(126.dp)
                    .graphicsLayer {
                        alpha = word.value
                        // translationY is in pixels, so the wordmark starts 26 px lower and rises
                        // to 0 as word reaches 1.
                        translationY = (1f - word.value) * 26f
                    },
                colorFilter = ColorFilter.tint(Ink)
            )
        }
        // Build tag at the bottom, shown only when a version name is given.
        if (versionName.isNotBlank()) {
            // Shares the word alpha, so the tag appears together with the wordmark.
            Text(
                "v$versionName · 内测版",
                modifier = Modifier.align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .graphicsLayer { alpha = word.value },
                color = InkFaint,
                fontSize = 10.sp,
                letterSpacing = 0.3.sp
            )
        }
    }
}
