/*
 * Handles a category chip click. The "insp" kind calls onPickInspEntry and returns without
 * touching pendingKind, while any other kind stores its id in pendingKind.
 */
package com.daltedex.novel.ui

import androidx.compose.runtime.MutableState

import com.daltedex.novel.data.NewItemKind

/** 分类 chip 点击动作——insp 走选灵感回调；其他分类记入 pendingKind。 */
internal class CatalogPickKindAction(
    private val kind: NewItemKind,
    private val onPickInspEntry: () -> Unit,
    private val pendingKind: MutableState<String?>
) :
    Function0<Unit> {
    override fun invoke() {
        if (kind.id == "insp") { onPickInspEntry(); return }   // 走灵感选取
        pendingKind.value = kind.id
    }
}
