/*
 * Maps stored kind ids to enum values with display labels, and ordered gives a fixed listing
 * order.
 */
package com.daltedex.novel.data

enum class LibKind(val id: String, val label: String) {
    NOTE("note", "随手记"),
    DOC("doc", "文档"),
    IMAGE("image", "图片"),
    ;

    companion object {
        val ordered = listOf(NOTE, DOC, IMAGE)

        /**
         * An unknown or empty id resolves to NOTE, and "book" and "comic" are aliases for DOC and
         * IMAGE.
         */
        fun byId(id: String): LibKind =
            when (id) {
                DOC.id -> DOC
                "book" -> DOC
                IMAGE.id -> IMAGE
                "comic" -> IMAGE
                else -> NOTE
            }
    }
}
