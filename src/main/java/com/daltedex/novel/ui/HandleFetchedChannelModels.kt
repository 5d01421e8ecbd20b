package com.daltedex.novel.ui

import com.daltedex.novel.data.AiChannel
import com.daltedex.novel.data.CloudApi

/**
 * Map a fetched model-catalogue [outcome] to [onResult]: the kind-filtered model ids (and persist
 * them onto the channel), or an error message.
 */
internal fun handleFetchedChannelModels(
  outcome: Result<CloudApi.Result<List<CloudApi.CloudModel>>>,
  channel: AiChannel,
  onResult: (models: List<String>?, error: String?) -> Unit,
  upsertChannel: (AiChannel) -> Unit,
) {
  // Every path calls onResult exactly once, with either models or an error set and the other null.
  outcome
    .onSuccess { r ->
      when (r) {
        is CloudApi.Result.Fail -> onResult(null, r.message)
        is CloudApi.Result.Ok -> {
          val kind = channel.kindOf.id
          // Keep only this channel's kind; models with a blank kind count as text.
          val models = r.value
            .filter { it.kind == kind || (kind == "text" && it.kind.isBlank()) }
            .map { it.id }
          // An empty result reports a kind-specific message and leaves the channel's stored models
          // untouched.
          if (models.isEmpty()) {
            val msg = when (kind) {
              "embedding" -> "这次没拿到嵌入模型。云端目录偶尔会慢一拍，稍后再点一次；急着用也可以建下面「用硅基流动」那条（免费、不占额度）"
              "audio" -> "乐子云端目前没有语音模型。填一条你自己有额度的 TTS 通道吧"
              "image" -> "乐子云端目前没有生图模型。填一条你自己有额度的生图通道吧"
              else -> "乐子云端这次没返回模型，稍后再点一次"
            }
            onResult(null, msg)
            return@onSuccess
          }
          // Persisted only when non-empty, before the caller is told.
          upsertChannel(channel.copy(models = models))
          onResult(models, null)
        }
      }
    }
    .onFailure { e ->
      // Transport failure: fall back to a friendly message.
      onResult(null, e.message ?: "获取失败")
    }
}
