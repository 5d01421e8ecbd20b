package com.daltedex.novel.ui

import com.daltedex.novel.data.AiChannel

/**
 * Writes the picked model and the model names back to the channel, then repairs the defaults.
 * Does nothing if the channel is gone or the reader has set a model meanwhile.
 */
fun AppViewModel.applyAutoPickModel(pick: String, names: List<String>, ch: AiChannel) {
    val fresh = _channels.value.firstOrNull { it.id == ch.id } ?: return
    // A non-blank model means the reader chose one, and the automatic pick must not overwrite it.
    if (fresh.model.isNotBlank()) return
    upsertChannel(fresh.copy(model = pick, models = names))
    repairDefaults()
}
