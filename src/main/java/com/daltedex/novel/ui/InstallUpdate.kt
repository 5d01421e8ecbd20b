/*
 * Runs the install with any exception captured, then hands the result to notifyInstallResult on
 * the main dispatcher.
 */
package com.daltedex.novel.ui

import android.content.Context
import com.daltedex.novel.data.Updater
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 安装就绪的 APK；安装异常被捕获，结果在主线程经 onNotify 提示。
 */
suspend fun installUpdate(context: Context, state: UpdateState, onNotify: (String) -> Unit) {
    // The Ready cast happens inside runCatching, so a call with any other state is reported as a
    // failure rather than thrown.
    val outcome = runCatching { Updater.install(context, (state as UpdateState.Ready).apk) }
    withContext(Dispatchers.Main) { notifyInstallResult(outcome, onNotify) }
}
