package com.daltedex.novel.ui

/** 树内取点引用：节点 id、展示名、是否为卷。 */
internal data class NodeRef(val id: String, val label: String, val isVolume: Boolean)
