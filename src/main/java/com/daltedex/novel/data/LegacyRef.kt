/*
 * Serializable record that requires only id; missing fields decode to empty strings or false.
 */
package com.daltedex.novel.data

import kotlinx.serialization.Serializable

@Serializable
data class LegacyRef(
    val id: String,
    val kind: String = "",
    val title: String = "",
    val sent: Boolean = false,
    val body: String = "",
)
