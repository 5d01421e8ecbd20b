/*
 * One step record: its number, title and body, plus optional pairs and footer text that default to
 * empty.
 */
package com.daltedex.novel.ui

internal data class Step(val no: String, val title: String, val body: String, val points: List<Pair<String, String>> = emptyList(), val foot: String = "")
