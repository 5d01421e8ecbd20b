package com.daltedex.novel.data

/**
 * 快捷指令芯片：label 是显示文案，prompt 是对应的指令。
 */
data class QuickChip(val label: String, val prompt: String)
