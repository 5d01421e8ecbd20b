/*
 * Fills the view model's shared text cache one item at a time, suspending on each load, then
 * prunes stale entries.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.LibItem

/** 依次把给定词条的素材全文预热到缓存（已缓存的跳过，读取失败时存空串），并清掉不在列表中的缓存项。 */
suspend fun AppViewModel.warmLibCache(items: List<LibItem>) {
    items.forEach {
        if (!libBodyCache.containsKey(it.id)) {
            libBodyCache[it.id] = runCatching { libText(it) }.getOrDefault("").orEmpty()
        }
    }
    // Removing keys through this view also removes their map entries.
    libBodyCache.keys.retainAll(items.map { it.id }.toSet())
}
