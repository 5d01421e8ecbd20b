package com.daltedex.novel.data

import kotlinx.serialization.Serializable

/** 一步执行记录。 */
@Serializable
data class AiStep(val label: String, val done: Boolean = false, val note: String = "", val think: Boolean = false)
