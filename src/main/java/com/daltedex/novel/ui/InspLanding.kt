package com.daltedex.novel.ui

import com.daltedex.novel.data.TextKey

/**
 * Where an Inspiration card lands: a book, the text in it, and the label shown for that place.
 */
internal data class InspLanding(val bookId: String, val key: TextKey, val label: String)
