/*
 * The shelf filter choices, each with the label text shown for it.
 */
package com.daltedex.novel.ui

enum class ShelfFilter(val label: String) {
    ALL("全部"), SERIAL("连载中"), DONE("已完结")
}
