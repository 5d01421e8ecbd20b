package com.daltedex.novel.ui

// 详情页当前看的栏目：正文树 / 大纲设定。
internal enum class DetailTab(val label: String) { BODY("正文"), DOCS("大纲设定") }
