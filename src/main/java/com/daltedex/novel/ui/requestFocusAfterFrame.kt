/*
 * Suspends until the next frame, then requests focus and discards any exception the request
 * throws.
 */
package com.daltedex.novel.ui

import androidx.compose.runtime.withFrameNanos

// 等下一帧后再请求焦点，请求失败时忽略
suspend fun requestFocusAfterFrame(findField: androidx.compose.ui.focus.FocusRequester) {
    withFrameNanos { }
    runCatching { findField.requestFocus() }
}
