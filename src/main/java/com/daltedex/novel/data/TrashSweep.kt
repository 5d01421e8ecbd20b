package com.daltedex.novel.data

/**
 * 清空回收站的结果。
 */
data class TrashSweep(val books: Int, val items: Int, val orphanedLib: Int)
