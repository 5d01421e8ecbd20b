/*
 * Wraps the update-list request so that any thrown error yields an empty list instead of
 * propagating.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.ReleasedVersion
import com.daltedex.novel.data.UpdateClient

/**
 * 拉取 installed 之后发布的版本列表；出错时返回空列表。
 */
suspend fun fetchUpdatesSince(installed: Int): List<ReleasedVersion> = runCatching {
    UpdateClient.fetchSince(installed)
}.getOrDefault(emptyList())
