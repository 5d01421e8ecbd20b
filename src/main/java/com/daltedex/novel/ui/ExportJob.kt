package com.daltedex.novel.ui

import com.daltedex.novel.data.ExportScope

// 一桩待导出任务：导出请求 + 选定的粒度（可为 null）
private data class ExportJob(val request: ExportRequest, val scope: ExportScope?)
