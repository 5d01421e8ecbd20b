/*
 * Runs the given callback when Compose disposes the effect that returned this result.
 */
package com.daltedex.novel.ui

import androidx.compose.runtime.DisposableEffectResult

private class FlushOnDispose(
    private val onFlush: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onFlush()
    }
}
