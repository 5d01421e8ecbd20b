package com.daltedex.novel.data

/** 清理结果统计。 */
data class PurgeResult(
    /** 删掉的条数。 */
    val removed: Int,
    /** 一并清掉的孤立库条目数。 */
    val orphanedLib: Int,
)
