/*
 * Three spacing presets that scale body text size into a line height.
 */
package com.daltedex.novel.data

enum class LineSpacing(val label: String, val factor: Float) {
    TIGHT("紧凑", 1.5f), STANDARD("标准", 1.65f), RELAXED("宽松", 1.8f);
    /**
     * For example, 16sp at STANDARD gives 26.4sp.
     */
    fun lineHeightSp(bodySp: Float): Float = bodySp * factor
}
