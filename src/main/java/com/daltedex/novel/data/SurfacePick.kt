/*
 * Defines two labeled surface materials; the companion exposes SOLID as the default.
 */
package com.daltedex.novel.data

/**
 * SurfacePick —— 表面材质
 * SOLID=纯色；GLASS=玻璃
 */
enum class SurfacePick(val label: String) {
    SOLID("纯色"),
    GLASS("玻璃");

    companion object {
        /** 纯色为默认风格 */
        val default: SurfacePick = SOLID
    }
}
