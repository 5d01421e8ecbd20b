/*
 * Three preset editor margins, each with a label, side and top values; STANDARD is default.
 */
package com.daltedex.novel.data

enum class EditorMargin(val label: String, val sides: Int, val top: Int) {
    TIGHT("紧凑", 6, 6),
    STANDARD("标准", 12, 10),
    WIDE("宽松", 22, 16);
    companion object { val default = STANDARD }
}
