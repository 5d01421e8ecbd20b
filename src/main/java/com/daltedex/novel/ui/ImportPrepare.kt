/*
 * Only Plain carries the backup text; Locked holds just the optional prompt question.
 */
package com.daltedex.novel.ui

// 解析的结果：明文备份 / 加密备份（可带提示问题）/ 失败
sealed interface ImportPrepare {
    data class Plain(val text: String) : ImportPrepare
    data class Locked(val question: String?) : ImportPrepare
    data class Failed(val reason: String) : ImportPrepare
}
