package com.daltedex.novel.ui

// 待导入的明文及其预览。
private data class ImportJob(val text: String, val preview: ImportPreview)
