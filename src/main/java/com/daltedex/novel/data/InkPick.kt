/*
 * Ink choices with display labels; DEFAULT is the companion default.
 */
package com.daltedex.novel.data

enum class InkPick(val label: String) {
    DEFAULT("默认"),
    SOFT("墨灰"),
    WARM("深褐"),
    COOL("靛黑");
    companion object { val default = DEFAULT }
}
