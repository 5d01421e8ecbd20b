/*
 * Renders one row of a lazy tree list from a flattened list of (node, depth) pairs, looking up
 * each node's children in the book to decide whether it is a group. Expansion state lives in the
 * shared openDocs map. Tapping, creating and renaming do not act directly: they call onOpenDoc or
 * write into host-owned MutableStates.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.daltedex.novel.data.Book
import com.daltedex.novel.data.DocNode

/** 正文树逐项内容：把 (节点, 深度) 渲染为 TreeRow，折叠/展开与新建、重命名经回调交给宿主。 */
class DetailItemContent(
    private val items: List<Pair<DocNode, Int>>,
    private val book: Book,
    private val openDocs: SnapshotStateMap<String, Boolean>,
    private val onOpenDoc: (DocNode) -> Unit,
    private val newDocParent: MutableState<DocNode?>,
    private val newDocOpen: MutableState<Boolean>,
    private val renameTarget: MutableState<DocNode?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val (d, depth) = items[i]
        val children = book.docsUnder(d.id)
        val isGroup = children.isNotEmpty()
        // A missing entry counts as expanded; only an explicit false collapses. The toggle below
        // is keyed on open so it always flips the current value.
        val open = openDocs[d.id] != false
        // 展开/折叠：仅容器可触发；点正文交给 onOpenDoc。
        val toggle: (() -> Unit)? = if (isGroup) remember(openDocs, d, open) { { openDocs[d.id] = !open } } else null
        val body = remember(onOpenDoc, d) { { onOpenDoc(d) } }
        // For example, a group with 3 children and 1200 words shows "3 项 · 1200 字".
        val meta = if (isGroup) "${children.size} 项 · ${d.words} 字" else "${d.words} 字"
        // Sets the target parent before raising newDocOpen. It is keyed only on d because the
        // state holders are fixed constructor fields.
        val onNewWith = remember(d) {
            {
                newDocParent.value = d
                newDocOpen.value = true
            }
        }
        val onRenameWith = remember(d) { { renameTarget.value = d } }
        TreeRow(depth, d.display, if (isGroup) open else null, meta,
            body, toggle, isGroup,
            onNew = onNewWith, onRename = onRenameWith)
    }
}
