/*
 * Carries an export's base name, its selectable scopes, and a text builder for each scope and
 * format.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.ExportFormat
import com.daltedex.novel.data.ExportScope

data class ExportRequest(
    val baseName: String,
    val scopes: List<ExportScope>,
    val build: (ExportScope, ExportFormat) -> String, // 按「粒度+格式」生成导出文本
)
