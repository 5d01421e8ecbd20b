/*
 * Each style carries a display label and a one-line hint; CARD is the companion default.
 */
package com.daltedex.novel.data

/**
 * 专心编辑的两种画幅：
 * - CARD 卡片：编辑区是浮在桌面上的一张纸，四边有留白，带投影；
 * - FLAT 扁平：纸铺满整屏、无边无影。
 */
enum class EditorStyle(val label: String, val hint: String) {
    CARD("卡片", "纸浮在桌面上，有边距和投影"),
    FLAT("扁平", "纸铺满整屏，只有字，没有边界");
    companion object { val default = CARD }
}
