/*
 * Defines three labeled theme modes; the companion makes SYSTEM the default.
 */
package com.daltedex.novel.data

/** ThemeMode —— 亮/暗/系统三态 */
enum class ThemeMode(val label: String) {
    LIGHT("浅色"),
    DARK("深色"),
    SYSTEM("跟随系统");

    companion object {
        /** 跟随系统为默认 */
        val default: ThemeMode = SYSTEM
    }
}
