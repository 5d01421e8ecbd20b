/*
 * Lists cloud models with the access token, keeps the ids usable for text, and passes them to
 * ensureCloudTextChannel on the main thread.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.AiChannelKind
import com.daltedex.novel.data.CloudApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 把「云端模型」通道建起来。模型不写死，实时去列一份。
 * **必须在主线程收尾**：它要动通道列表 + 路由。
 */
internal suspend fun AppViewModel.ensureCloudChannelRequest(access: String) {
    // A thrown error or a non-Ok result leaves an empty list, and a model with a blank kind counts
    // as text.
    val available = runCatching { CloudApi.models(access) }.getOrNull()
        ?.let { if (it is CloudApi.Result.Ok) it.value else null }
        ?.filter { it.kind.isBlank() || it.kind == AiChannelKind.TEXT.id }
        ?.map { it.id }
        .orEmpty()
    withContext(Dispatchers.Main) { ensureCloudTextChannel(available) }
}
