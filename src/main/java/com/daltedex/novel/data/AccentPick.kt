/*
 * Lists the accent choices, each with a display label; the companion default is INDIGO.
 */
package com.daltedex.novel.data

enum class AccentPick(val label: String) {
    INK_GREEN("墨绿"),
    INDIGO("靛蓝"),
    TERRACOTTA("赭红"),
    PLUM("梅紫"),
    TEAL("青碧"),
    AMBER("琥珀");

    companion object { val default = INDIGO }
}
