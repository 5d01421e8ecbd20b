/*
 * Forwards a document node's id to onOpenDoc when invoked.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.DocNode

private class DocOpenAction(
    private val onOpenDoc: (String) -> Unit,
    private val node: DocNode,
) : () -> Unit {
    override fun invoke() = onOpenDoc(node.id)
}
