/*
 * Serializable agent entry: only id, name and duty are required, and the other fields fall back to
 * their defaults.
 */
package com.daltedex.novel.data

import kotlinx.serialization.Serializable

@Serializable
data class Agent(
    val id: String,
    val name: String,
    val duty: String,
    val model: String = "跟随中转站",
    val temperature: String = "—",
    val tools: List<String> = emptyList(),
    val custom: Boolean = false,
)
