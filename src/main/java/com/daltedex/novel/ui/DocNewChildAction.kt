/*
 * Records the node's id in newDocParent and then sets newDocOpen to true, so the parent is already
 * stored by the time the open flag is raised.
 */
package com.daltedex.novel.ui

import androidx.compose.runtime.MutableState

import com.daltedex.novel.data.DocNode

private class DocNewChildAction(
    private val node: DocNode,
    private val newDocParent: MutableState<String?>,
    private val newDocOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        newDocParent.value = node.id
        newDocOpen.value = true
    }
}
