package com.daltedex.novel.data

/**
 * 阅读偏好快照。
 */
data class ReadingPrefs(
    val font: BodyFont = BodyFont.SYSTEM,
    val scale: ReaderScale = ReaderScale.M,
    val spacing: LineSpacing = LineSpacing.STANDARD,
    val focusMode: Boolean = false,
    val dailyTarget: Int = 2000,
    val typewriter: Boolean = false,
)
