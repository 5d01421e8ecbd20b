/*
 * Shared text styles and spacing constants for the app, held in singleton objects so screens read
 * sizes from one place. Styles step down from 28sp to 10sp; Radius and Space hold bare Int
 * constants, so callers choose the unit.
 */
package com.daltedex.novel.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * 字阶，统一在这里定义。
 */
object LeziType {
    /**
     * Display is the only style with negative letter spacing; every other style uses zero or
     * positive spacing.
     */
    val Display = TextStyle(fontSize = 28.sp, lineHeight = 36.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.4).sp)
    val Title = TextStyle(fontSize = 22.sp, lineHeight = 30.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.4.sp)
    val Headline = TextStyle(fontSize = 17.sp, lineHeight = 26.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.sp)
    val Body = TextStyle(fontSize = 15.sp, lineHeight = 24.sp, fontWeight = FontWeight.Normal, letterSpacing = 0.1.sp)
    val Caption = TextStyle(fontSize = 13.sp, lineHeight = 18.sp, fontWeight = FontWeight.Normal, letterSpacing = 0.1.sp)
    val Micro = TextStyle(fontSize = 11.5.sp, lineHeight = 15.sp, fontWeight = FontWeight.Normal, letterSpacing = 0.2.sp)
    val Nano = TextStyle(fontSize = 10.sp, lineHeight = 13.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.3.sp)

    object Radius {
        const val block = 8; const val panel = 16; const val pill = 999
    }

    /** 空间节律：Padding 与留白的刻度。 */
    object Space {
        const val xs = 4; const val s = 8; const val m = 12; const val l = 16; const val xl = 24; const val xxl = 32
        /**
         * The page inset of 20 falls between l (16) and xl (24), off the main scale.
         */
        const val page = 20
    }
}
