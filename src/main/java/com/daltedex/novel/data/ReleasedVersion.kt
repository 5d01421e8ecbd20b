/*
 * Holds a released version's code, name, title and listed item strings.
 */
package com.daltedex.novel.data

data class ReleasedVersion(
    val code: Int,
    val name: String,
    val title: String,
    val items: List<String>,
)
