/*
 * Launches a system view for a URL and turns any launch failure into a false return.
 */
package com.daltedex.novel.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * 打开外部网页。
 *  - 走 ACTION_VIEW（系统浏览器）；
 *  - 失败（无 Activity 处理等）返 false，由调用方提示。
 */
object Web {
    val home: String get() = "https://app-home.example"

    /**
     * 用系统浏览器打开 [url]，以新任务启动。
     */
    fun open(ctx: Context, url: String = home): Boolean =
        runCatching {
            // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context, such as the application context,
            // start the activity.
            ctx.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            ); true
        }.getOrDefault(false)
}
