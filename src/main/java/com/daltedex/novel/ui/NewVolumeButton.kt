/*
 * Composable content that draws a small accent-coloured text label and sets the shared
 * newVolumeOpen state to true when tapped, leaving the state's owner to react to the flag.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.daltedex.novel.ui.theme.Accent

private class NewVolumeButton(
    private val newVolumeOpen: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The clip comes before clickable so the press ripple stays inside the 8dp rounded
        // corners, and the padding comes after so the padded area is also tappable.
        Text(
            "＋ 新建一卷",
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable { newVolumeOpen.value = true }
                .padding(horizontal = 8.dp, vertical = 5.dp),
            color = Accent,
            fontSize = 12.5.sp,
        )
    }
}
