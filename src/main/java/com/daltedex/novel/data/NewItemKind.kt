package com.daltedex.novel.data

/** 新条目种类：编号、标签、标题与说明。 */
data class NewItemKind(val id: String, val tag: String, val title: String, val desc: String)
