package com.daltedex.novel.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File

/** 纸面图片的存放处：按需降采样后存进私有目录，每个槽只留最新一份。 */
object ImageStore {
    private const val Dir = "backdrop"
    const val MaxSide = 2048
    private const val Quality = 88

    /** 旧版留下的 content:// 引用。 */
    fun isLegacy(ref: String) = ref.startsWith("content://")

    fun fileFor(ctx: Context, name: String): File? {
        if (name.isBlank() || isLegacy(name)) return null
        return File(File(ctx.filesDir, Dir), name).takeIf { it.isFile }
    }

    /** 读一张进库：按需降采样、原生比例写盘，返回文件名，失败返回 null；同槽旧图随手清掉。 */
    fun import(ctx: Context, uri: Uri, slot: String): String? = runCatching {
        val dir = File(ctx.filesDir, Dir).apply { mkdirs() }
        val resolver = ctx.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)
            ?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // The first pass reads bounds only; if nothing decodes, the sizes stay non-positive and
        // import returns null before writing anything.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        var sample = 1
        // The sample doubles while the halved long side still reaches MaxSide: for a 5000 px side,
        // 2500 passes and 1250 stops, so the sample is 2.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MaxSide) sample *= 2
        val bitmap = resolver.openInputStream(uri)
            ?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
            ?: return null

        val png = bitmap.hasAlpha()
        val name = "${slot}_${System.currentTimeMillis()}.${if (png) "png" else "jpg"}"
        File(dir, name).outputStream()
            .use { bitmap.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, Quality, it) }
        bitmap.recycle()
        // Older files of this slot are deleted only after the new one is written, so a failed
        // write keeps the previous image.
        dir.listFiles()?.filter { it.name.startsWith("${slot}_") && it.name != name }?.forEach { it.delete() }
        name
    }.getOrNull()

    fun remove(ctx: Context, ref: String) {
        fileFor(ctx, ref)?.delete()
    }

    fun usedBytes(ctx: Context): Long =
        File(ctx.filesDir, Dir).listFiles()?.sumOf { it.length() } ?: 0L
}
