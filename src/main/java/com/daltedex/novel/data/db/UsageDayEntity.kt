package com.daltedex.novel.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 每日用量一行，对应 `usage_days` 表；day 为 yyyy-MM-dd。 */
@Entity(tableName = "usage_days")
data class UsageDayEntity(
    @PrimaryKey val day: String,
    val activeMs: Long,
    val aiCalls: Int,
    val promptTokens: Long,
    val completionTokens: Long,
    val estimatedCalls: Int,
)
