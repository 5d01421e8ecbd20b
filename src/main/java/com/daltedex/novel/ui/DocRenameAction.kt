/*
 * Fills renameTarget with the node's id and display text; false in the third NodeRef field
 * separates documents from volumes.
 */
package com.daltedex.novel.ui

import androidx.compose.runtime.MutableState

import com.daltedex.novel.data.DocNode

private class DocRenameAction(
    private val node: DocNode,
    private val renameTarget: MutableState<NodeRef?>,
) : () -> Unit {
    override fun invoke() {
        renameTarget.value = NodeRef(node.id, node.display, false)
    }
}
