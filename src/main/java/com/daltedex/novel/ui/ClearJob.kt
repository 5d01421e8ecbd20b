/*
 * Pairs a NodeRef target with a ClearScope and a step defaulting to 1.
 */
package com.daltedex.novel.ui

internal data class ClearJob(
    val target: NodeRef,
    val scope: ClearScope,
    val step: Int = 1,
)
