/*
 * Holds string constants that name icons, each value spelled the same as its property, so callers
 * pass Ic.x instead of literal strings.
 */
package com.daltedex.novel.ui

/** Canonical icon identifiers. */
object Ic {
    /**
     * Any lookup keyed by these values must match the exact spellings. Renaming a value changes
     * the key, while renaming the property does not.
     */
    const val spark = "spark"
    const val list = "list"
    const val book = "book"
    const val folder = "folder"
    const val chat = "chat"
    const val gear = "gear"
    const val user = "user"
    const val tag = "tag"
    const val chart = "chart"
    const val slider = "slider"
    const val grid = "grid"
    const val more = "more"
    const val chev = "chev"
    const val search = "search"
    const val plus = "plus"
    const val mic = "mic"
    const val send = "send"
    const val expand = "expand"
    const val grip = "grip"
    const val clock = "clock"
    const val image = "image"
    const val check = "check"
    const val close = "close"
    const val trash = "trash"
    const val doc = "doc"
    const val back = "back"
    const val undo = "undo"
    const val redo = "redo"
}
