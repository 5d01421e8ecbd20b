/*
 * Holds a release's code, version, date, title and listed items.
 */
package com.daltedex.novel.data

data class ReleaseNote(
    val code: Int,
    val version: String,
    val date: String,
    val title: String,
    val items: List<String>,
)
