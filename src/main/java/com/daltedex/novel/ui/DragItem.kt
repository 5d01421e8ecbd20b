package com.daltedex.novel.ui

// 归一的拖拽项：类型、自身 id 与父项 id
internal data class DragItem(val kind: DragKind, val id: String, val parentId: String)
