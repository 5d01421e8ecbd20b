package com.daltedex.novel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.ui.theme.accent

// Picks a palette colour from the name's hash; the double modulo keeps negative hash codes in range.
fun speakerColor(name: String): Color {
    // Worked example: with a hash of -7 and five colours, -7 % 5 is -2, then +5 gives 3, and % 5
    // leaves 3.
    val idx = ((name.hashCode() % SpeakerPalette.size) + SpeakerPalette.size) % SpeakerPalette.size
    return SpeakerPalette[idx]
}

@Composable
fun SpeakerDot(name: String, size: Dp = 16.dp) {
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(speakerColor(name)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            name.take(1),
            color = Color.White,
            fontSize = (0.55f * size.value).sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** Names mentioned as @Name in `text`, longest first. */
fun mentionNamesIn(text: String, names: List<String>): List<String> {
    if (text.isEmpty() || names.isEmpty()) return emptyList()
    // Sorting before filtering keeps the result longest first. A shorter name also matches inside
    // a longer mention, so "@Anna" yields both "Anna" and "Ann".
    return names.sortedByDescending { it.length }.filter { text.contains("@$it") }
}

/** Style @Name mentions in `text` with the accent theme color. */
@Composable
fun withMentionStyle(text: String, names: List<String>) = buildAnnotatedString {
    append(text)
    if (names.isEmpty()) return@buildAnnotatedString
    for (name in names.sortedByDescending { it.length }) {
        val token = "@$name"
        var start = text.indexOf(token)
        while (start >= 0) {
            addStyle(
                SpanStyle(color = accent, fontWeight = FontWeight.Medium),
                start,
                start + token.length,
            )
            // Resuming after the token styles each occurrence once and always moves forward.
            // Overlaps from shorter names reuse the same style.
            start = text.indexOf(token, start + token.length)
        }
    }
}
