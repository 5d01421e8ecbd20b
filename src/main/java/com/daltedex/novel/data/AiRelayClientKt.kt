@file:JvmName("AiRelayClientKt")

package com.daltedex.novel.data

/** DeepSeek 官方地址(OpenAI 兼容) */
const val DEEPSEEK_BASE = "https://api.deepseek.com"
/** DeepSeek 的 key 申请页 */
const val DEEPSEEK_KEYS_URL = "https://platform.deepseek.com/api_keys"
