package com.daltedex.novel.ui

// 导入模式：替换 / 合并。
enum class ImportMode { REPLACE, MERGE }
