package com.daltedex.novel.ui

/** 合并导入前的预检结果。 */
data class ImportPreview(val ok: Boolean, val reason: String = "", val books: Int = 0, val lib: Int = 0)
