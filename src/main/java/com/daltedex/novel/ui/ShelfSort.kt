/*
 * The shelf sort choices, each with the label text shown for it.
 */
package com.daltedex.novel.ui

enum class ShelfSort(val label: String) {
    DEFAULT("默认排序"), WORDS("按字数"), NAME("按书名")
}
