package com.daltedex.novel.data

import kotlinx.serialization.Serializable

/**
 * 「公告 / 活动」数据（notice.json）。
 *
 * 字段都给了默认值，服务端少填也不崩。
 *
 * 形状：{ "id":"...", "title":"...", "body":"...", "linkLabel":"...", "link":"https://..." }
 *  - [id] 必填且非空才当成一条有效公告（缺省/空串视为"不露"）。
 */
@Serializable
data class Notice(
    val id: String = "",
    val title: String = "",
    val body: String = "",
    val linkLabel: String = "",
    val link: String = "",
) {
    /** 有有效 id 且有标题或正文，才当成一条真公告去展示。 */
    val usable: Boolean get() = id.isNotBlank() && (title.isNotBlank() || body.isNotBlank()) &&
        // link 非空时至少要带协议头，不然没法直接跳转
        (link.isBlank() || link.startsWith("http"))
}
