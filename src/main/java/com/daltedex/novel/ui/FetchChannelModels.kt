/*
 * Fetches available models for a URL and key, then saves the channel and reports back on the main
 * dispatcher.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.AiChannel
import com.daltedex.novel.data.AiRelayClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 拉渠道可用模型列表；成功则连同 url/key 落库（带 models）。 */
internal suspend fun AppViewModel.fetchChannelModels(
    url: String, key: String, channel: AiChannel, onResult: (List<String>?, String?) -> Unit
) {
    // Any exception thrown by the fetch becomes a failed Result here.
    val r = runCatching { AiRelayClient.fetchModels(url, key) }
    withContext(Dispatchers.Main) {
        // On success the channel is saved with the URL, key and models before onResult runs; on
        // failure onResult gets null models and the error message, or a fallback text.
        r.fold(
            onSuccess = {
                upsertChannel(channel.copy(baseUrl = url, apiKey = key, models = it))
                onResult(it, null)
            },
            onFailure = { onResult(null, it.message ?: "获取失败") },
        )
    }
}
