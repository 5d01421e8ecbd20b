package com.daltedex.novel.ui

import com.daltedex.novel.data.AiChannelKind
import com.daltedex.novel.data.ai.ModelPreference

/**
 * 保证存在一个能用的内置「文本 AI」通道。模型不写死 —— [names] 是云端实时给的列表。
 * 内置通道已经有模型时保持不动。
 */
internal fun AppViewModel.ensureCloudTextChannel(names: List<String>) {
    val existingBuiltin = _channels.value.firstOrNull { it.builtin }
    // A builtin channel with a blank model is repaired here, not only created when missing.
    if (existingBuiltin != null && existingBuiltin.model.isNotBlank()) return // already has a model, leave as-is
    val model = ModelPreference.pick(AiChannelKind.TEXT, names = names)
    if (existingBuiltin == null) {
        val ch = addBuiltinChannel(AiChannelKind.TEXT, model)
        upsertChannel(ch.copy(models = names))
    } else {
        // An empty names list keeps the channel's previous models rather than wiping them.
        upsertChannel(existingBuiltin.copy(model = model, models = names.ifEmpty { existingBuiltin.models }))
    }
    // Point the text route at the builtin channel when the current default is missing or unconfigured.
    val curId = prefsStore.readDefaultChannel(AiChannelKind.TEXT)
    // This looks the default up after the upsert, so a freshly added builtin is already in the
    // list.
    val cur = _channels.value.firstOrNull { it.id == curId }
    // An unconfigured default is replaced too, not just a dangling id.
    if (cur == null || !cur.configured) {
        _channels.value
            .firstOrNull { it.builtin && it.kindOf == AiChannelKind.TEXT }
            ?.let { prefsStore.writeDefaultChannel(AiChannelKind.TEXT, it.id) }
        // Re-project after the routing write so the active channel follows the new default.
        syncActiveChannel()
    }
}
