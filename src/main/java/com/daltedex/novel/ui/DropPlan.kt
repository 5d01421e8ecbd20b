package com.daltedex.novel.ui

// 落点解析结果：按拖拽项类型给出目标父项与插入位置。
private sealed interface DropPlan {
    /**
     * Each plan pairs an id with an insertion index inside that parent.
     */
    data class ToVolume(val volumeId: String, val index: Int) : DropPlan  // 移卷至 index
    data class ToChapter(val volumeId: String, val index: Int) : DropPlan  // 移章节至某卷 index
    data class ToDoc(val parentId: String, val index: Int) : DropPlan  // 移子文档至某父项 index
}
