/*
 * Models a volume whose stored chapter list also keeps deleted chapters; the live and trashed
 * views are filtered from it again on every read.
 */
package com.daltedex.novel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 卷：宏观结构 1 层，如“第一卷 少年游”。 */
@Serializable
data class Volume(
    val id: String,
    val title: String = "",
    @SerialName("chapters") val chaptersRaw: List<Chapter> = emptyList(),
) {
    /** 在目录中正常展示的章节（排除回收站）。 */
    val chapters: List<Chapter> get() = chaptersRaw.filter { it.alive }

    /** 回收站：同卷内已删除章节。 */
    val trashed: List<Chapter> get() = chaptersRaw.filter { !it.alive }

    /**
     * Counts only live chapters, never trashed ones.
     */
    val words: Int get() = chapters.sumOf { it.words }
}
