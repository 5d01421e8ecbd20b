/*
 * Pairs a display label with the callback run for that action.
 */
package com.daltedex.novel.ui

class BubbleAction(
    val label: String,
    val run: () -> Unit,
)
