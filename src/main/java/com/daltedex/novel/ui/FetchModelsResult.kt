/*
 * Applies the fetched models to the relay settings and saves them, or reports the error through
 * the callback.
 */
package com.daltedex.novel.ui

internal fun AppViewModel.fetchModelsResult(outcome: Result<List<String>>, url: String, key: String, onResult: (List<String>?, String?) -> Unit) {
    // The URL and key are stored only once a fetch with them succeeds.
    outcome.fold(
        onSuccess = { models ->
            _aiRelay.value = _aiRelay.value.copy(baseUrl = url, apiKey = key, models = models)
            prefsStore.writeAiRelay(_aiRelay.value)
            onResult(models, null)
        },
        onFailure = { fetchError -> onResult(null, fetchError.message ?: "获取失败") },
    )
}
