/*
 * Export formats, each pairing a UI label and hint with a file extension, MIME type and the scopes
 * it allows.
 */
package com.daltedex.novel.data

enum class ExportFormat(
    val label: String,
    val hint: String,
    val ext: String,
    val mime: String,
    /**
     * 能用这种格式导出的范围。
     */
    val scopes: List<ExportScope>,
) {
    /**
     * Only JSON is limited to PROJECT scope.
     */
    JSON("JSON 备份", "保留全部结构，之后还能导入回来", "json", "application/json", listOf(ExportScope.PROJECT)),
    MARKDOWN("Markdown", "带标题层级，章节和大纲分得清", "md", "text/markdown", listOf(ExportScope.MANUSCRIPT, ExportScope.PROJECT)),
    TEXT("纯文本", "只要文字，任何地方都打得开", "txt", "text/plain", listOf(ExportScope.MANUSCRIPT, ExportScope.PROJECT)),
}
