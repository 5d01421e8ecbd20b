/*
 * Decodes a stored image scaled down toward a target width for Compose, reading only its bounds
 * first; a missing file or any thrown error yields null.
 */
package com.daltedex.novel.ui

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.daltedex.novel.data.LibStore

/**
 * 内联图加载。文件由 [LibStore.imageFile] 给出，拿不到文件时返回 null。
 *
 * 先只读尺寸，再按 2 的幂倍递增的采样率把大图压到 ~targetWidthPx 再解码，
 * 避免大图一次性进内存。失败一律返回 null。
 */
internal suspend fun loadLibImage(
    ctx: Context,
    itemId: String,
    name: String,
    targetWidthPx: Int
): ImageBitmap? {
    val file = LibStore.imageFile(ctx, itemId, name) ?: return null
    return try {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, opts)
        var sample = 1
        // Doubles the sample while halving again still meets the target. For example, with width
        // 1000 and target 300, 500 passes and 250 fails, so the sample is 2.
        while (opts.outWidth / (sample * 2) >= targetWidthPx.coerceAtLeast(1)) {
            sample *= 2
        }
        val realOpts = BitmapFactory.Options().apply { inSampleSize = sample }
        BitmapFactory.decodeFile(file.absolutePath, realOpts)?.asImageBitmap()
    } catch (_: Throwable) {
        null
    }
}
