/*
 * Receives the PackageInstaller session status broadcast and acts on the status code. When the
 * status extra is absent, the status defaults to STATUS_FAILURE, so such a broadcast takes the
 * failure branch and shows the generic message.
 */
package com.daltedex.novel.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.widget.Toast

/**
 * 安装会话的状态回调：
 *  - STATUS_PENDING_USER_ACTION -> 拉起系统确认框（CONFIRM Intent）
 *  - STATUS_SUCCESS             -> 不做处理
 *  - 其余                       -> Toast 出理由
 */
class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION") // 回调 Context 不是 Activity，只能 NEW_TASK 拉起
                val confirm = if (Build.VERSION.SDK_INT >= 33) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                }
                if (confirm != null) {
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // Starting the confirmation activity may throw; runCatching drops that error
                    // and nothing is shown.
                    runCatching { context.startActivity(confirm) }
                }
            }
            PackageInstaller.STATUS_SUCCESS -> {}
            else -> {
                val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                    ?.takeIf { it.isNotBlank() }
                // Known failure codes map to fixed messages, and the installer's own message is
                // appended in full-width parentheses if it is not blank. For example, a conflict
                // with message X gives 与本机已有版本签名冲突（X）.
                val text = when (status) {
                    PackageInstaller.STATUS_FAILURE_CONFLICT -> "与本机已有版本签名冲突"
                    PackageInstaller.STATUS_FAILURE_STORAGE -> "存储空间不够"
                    PackageInstaller.STATUS_FAILURE_INVALID -> "安装包不完整或已损坏"
                    PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> "与这台设备不兼容"
                    PackageInstaller.STATUS_FAILURE_ABORTED -> "安装被取消"
                    PackageInstaller.STATUS_FAILURE_BLOCKED -> "被系统拦下了"
                    else -> "安装失败"
                } + (msg?.let { "（$it）" } ?: "")
                // The toast uses the application context, and any failure to show it is swallowed
                // by runCatching.
                runCatching { Toast.makeText(context.applicationContext, text, Toast.LENGTH_LONG).show() }
            }
        }
    }
}
