/*
 * Editor paper background choices with display labels; FOLLOW is the default.
 */
package com.daltedex.novel.data

enum class EditorPaper(val label: String) {
    FOLLOW("跟随主题"),
    WHITE("白"),
    CREAM("米黄"),
    EYE("护眼绿"),
    DUSK("深灰"),
    IMAGE("自选图片");
    companion object { val default = FOLLOW }
}
