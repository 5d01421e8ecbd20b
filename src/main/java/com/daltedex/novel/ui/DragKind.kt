package com.daltedex.novel.ui

// 拖拽项的类型
internal enum class DragKind { VOLUME, CHAPTER, DOC }
