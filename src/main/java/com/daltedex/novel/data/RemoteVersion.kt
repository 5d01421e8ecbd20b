/*
 * Describes a remote build; size, MD5, extra URLs and homepage default to zero or empty.
 */
package com.daltedex.novel.data

data class RemoteVersion(
    val code: Int,
    val name: String,
    val notes: String,
    /** 下载地址。 */
    val url: String,
    val size: Long = 0L,
    val md5: String = "",
    /** 所有下载地址。 */
    val urls: List<String> = emptyList(),
    /** 主页 URL；可为空。 */
    val homepage: String = "",
)
