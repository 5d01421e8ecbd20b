/*
 * One shared back-icon slot lambda for the update screen, drawn in Ink at 22dp.
 */
package com.daltedex.novel.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.daltedex.novel.ui.theme.Ink

val updateBackIcon: @Composable () -> Unit = {
    LeziIcon("back", size = 22.dp, tint = Ink)
}
