/*
 * Import result is either Ok with counts and a replace flag, or Failed with a reason.
 */
package com.daltedex.novel.ui

/** 导入结果：区分成功与失败。 */
sealed interface ImportOutcome {
    data class Ok(
        val bookCount: Int,
        val replaced: Boolean,
        /** 跳过的 lib 条目数 */
        val skippedLib: Int = 0,
    ) : ImportOutcome

    data class Failed(val reason: String) : ImportOutcome
}
