/*
 * Describes the rows of a flattened tree list as sealed cases, each with a kind-prefixed key, an
 * optional drag payload and an indentation depth. Volume, chapter and document rows build a
 * DragItem from their kind, id and parent id, while the add rows return null.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.Chapter
import com.daltedex.novel.data.DocNode
import com.daltedex.novel.data.Volume

private sealed interface TRow {
    /**
     * Prefixes such as "vol-" and "ch-" keep equal ids of different kinds distinct.
     */
    val key: String
    val drag: DragItem?
    val depth: Int
    data class Vol(val volume: Volume, val label: String, val open: Boolean) : TRow {
        override val key get() = "vol-${volume.id}"
        /**
         * Volumes have no parent, so the third field is empty.
         */
        override val drag get() = DragItem(DragKind.VOLUME, volume.id, "")
        override val depth get() = 0
    }
    data class Ch(val ch: Chapter, val volumeId: String, val index: Int) : TRow {
        override val key get() = "ch-${ch.id}"
        override val drag get() = DragItem(DragKind.CHAPTER, ch.id, volumeId)
        override val depth get() = 1
    }
    data class Doc(val node: DocNode, val depthInTree: Int, val hasKids: Boolean, val open: Boolean) : TRow {
        override val key get() = "doc-${node.id}"
        override val drag get() = DragItem(DragKind.DOC, node.id, node.parentId)
        /**
         * Unlike the fixed 0 or 1 of other rows, depth follows the node's tree level.
         */
        override val depth get() = depthInTree
    }
    data object AddDoc : TRow { override val key get() = "add-doc"; override val drag: DragItem? get() = null; override val depth get() = 0 }
    data object AddVol : TRow { override val key get() = "add-vol"; override val drag: DragItem? get() = null; override val depth get() = 1 }
    /**
     * Including volumeId keeps each volume's add-chapter key unique.
     */
    data class AddCh(val volumeId: String) : TRow { override val key get() = "add-ch-$volumeId"; override val drag: DragItem? get() = null; override val depth get() = 1 }
    /** 搜索模式下的命中章节（扁平展示） */
    data class Hit(val ch: Chapter, val where: String) : TRow { override val key get() = "hit-${ch.id}"; override val drag: DragItem? get() = null; override val depth get() = 0 }
}
