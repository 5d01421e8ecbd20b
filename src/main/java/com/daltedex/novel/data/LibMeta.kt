/*
 * Serializable record of page strings, a character count, chapters and a file string.
 */
package com.daltedex.novel.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding works when any key is absent.
 */
@Serializable
data class LibMeta(
    val pages: List<String> = emptyList(),
    val chars: Int = 0,
    val chapters: List<LibChapter> = emptyList(),
    val file: String = ""
)
