/*
 * Fetches the relay's model list, then passes the outcome to fetchModelsResult on the main
 * dispatcher.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.AiRelayClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AppViewModel.fetchModelsRequest(url: String, key: String, onResult: (List<String>?, String?) -> Unit) {
    // runCatching turns a thrown fetch error into a failed Result, so it does not propagate.
    val outcome = runCatching { AiRelayClient.fetchModels(url, key) }
    withContext(Dispatchers.Main) {
        fetchModelsResult(outcome, url, key, onResult)
    }
}
