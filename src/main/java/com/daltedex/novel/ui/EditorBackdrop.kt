/*
 * Decodes a stored or legacy-Uri image into a downsampled bitmap off the main thread, can shrink a
 * second, smaller decode to a tiny bitmap whose upscaling reads as blur, and draws the result
 * behind a container. rememberEditorImage and rememberBackdropBitmap keep their results in Compose
 * state keyed by the reference (and blur), return null or the unblurred original until loading
 * finishes, and recompose when the bitmap arrives. AppBackdrop wires these together and hands the
 * bitmap to editorBackdrop, which paints the cover-scaled image, an optional edge feather and a
 * dim layer, in that order.
 */
package com.daltedex.novel.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.daltedex.novel.data.ImageStore
import com.daltedex.novel.ui.theme.Paper
import java.io.FileInputStream
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * 编辑器之间共用的背景原语：把背景图按 cover 铺满，之上压一层纸色，让文字在图上清晰可读。
 *
 * 所有图片均先按固定长边下采样，避免超大图把内存吃爆；加载走 IO 调度器。
 */

/** 背景图下采样的目标边长（像素），防止超大图占满内存。 */
private const val MaxSide = 2048

/**
 * 把 [ref]（ImageStore 内的图片引用，或经 [ImageStore.isLegacy] 判断为旧式 Uri）解码为 [ImageBitmap]，
 * 按 [MaxSide] 下采样。空引用或失败返回 null。在 IO 线程解码。
 */
@Composable
fun rememberEditorImage(ref: String): ImageBitmap? {
    val ctx = LocalContext.current
    // Keyed on ref, so a new reference starts from null and the caller draws nothing until its
    // decode completes.
    val bitmap = remember(ref) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(ref) {
        bitmap.value = if (ref.isBlank()) {
            null
        } else {
            withContext(Dispatchers.IO) {
                runCatching {
                    // Opening is a function because the bounds pass consumes and closes its
                    // stream, so the real decode needs a fresh one.
                    fun open(): InputStream? =
                        if (ImageStore.isLegacy(ref)) ctx.contentResolver.openInputStream(Uri.parse(ref))
                        else ImageStore.fileFor(ctx, ref)?.let { FileInputStream(it) }
                    // 先量尺寸算采样率
                    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    open()?.use { BitmapFactory.decodeStream(it, null, opts) }
                    // If the bounds pass could not read the image, the out sizes stay non-positive
                    // and the result is null.
                    if (opts.outWidth <= 0 || opts.outHeight <= 0) return@runCatching null
                    var sample = 1
                    // Doubles the power-of-two sample rate while halving again would keep the long
                    // side at or above MaxSide. For example, 6000x4000 stops at sample 2 and
                    // decodes to about 3000x2000, so the long side can land anywhere below twice
                    // MaxSide.
                    while (max(opts.outWidth, opts.outHeight) / (sample * 2) >= MaxSide) sample *= 2
                    val real = BitmapFactory.Options().apply { inSampleSize = sample }
                    val bmp: Bitmap? = open()?.use { BitmapFactory.decodeStream(it, null, real) }
                    bmp?.asImageBitmap()
                }.getOrNull()
            }
        }
    }
    return bitmap.value
}

/**
 * 给任意容器叠一层背景：先按 cover 填满绘制 [bitmap]；
 * [feather]>0 时叠一层中心透明、向边缘渐变为 [dimColor] 的径向渐变，让画面边缘融进底色；
 * [dim]>0 时最后再整体压一层 [dimColor]，保证文字可读。
 * [bitmap] 为空时不绘制任何内容。
 */
fun Modifier.editorBackdrop(
    bitmap: ImageBitmap?,
    dimColor: Color,
    dim: Float,
    feather: Float = 0f,
): Modifier = this.drawBehind {
    if (bitmap == null) return@drawBehind
    drawCover(bitmap)
    if (feather > 0f) {
        val f = feather.coerceIn(0f, 1f)
        // The radius shrinks as feather grows: 0.85 of the longer side at feather 0, and 0.30 at
        // feather 1.
        val radius = size.maxDimension * (0.85f - 0.55f * f)
        // The four colors are spaced evenly, so the inner third of the radius stays clear, alpha
        // ramps to 0.92 by two thirds, and Clamp keeps full dimColor beyond the radius.
        drawRect(
            brush = Brush.radialGradient(
                colors = listOf(Color.Transparent, Color.Transparent,
                    dimColor.copy(alpha = 0.92f), dimColor),
                center = Offset(size.width / 2f, size.height / 2f),
                radius = radius,
                tileMode = TileMode.Clamp,
            ),
        )
    }
    if (dim > 0f) drawRect(dimColor, alpha = dim.coerceIn(0f, 1f))
}

/**
 * 全屏背景：在 content 之下铺 [uri]（cover填满）并压 [dim] 纸色；[blur]>0 时改用模糊后的背景图，
 * [feather]>0 时边缘渐变融进纸色。内置 [rememberBackdropBitmap]，调用方只需传 uri。
 */
@Composable
fun AppBackdrop(
    uri: String,
    dim: Float,
    blur: Float = 0f,
    feather: Float = 0f,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val bitmap = rememberBackdropBitmap(uri, blur)
    // Alpha is forced to 1 so that only dim and the feather set the overlay's translucency.
    val dimColor = Paper.copy(alpha = 1f)
    Box(modifier = modifier.fillMaxSize().then(
        if (bitmap != null) Modifier.editorBackdrop(bitmap, dimColor, dim, feather) else Modifier
    ), contentAlignment = Alignment.TopStart) { content() }
}

/** 取背景位图：[blur]>0 且模糊图已就绪时返回模糊版，否则返回原图。 */
@Composable
fun rememberBackdropBitmap(uri: String, blur: Float): ImageBitmap? {
    val ctx = LocalContext.current
    val original = rememberEditorImage(uri)
    val blurredState = remember(uri, blur) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(uri, blur) {
        // Starting empty makes the return fall back to the unblurred original while the blurred
        // copy is prepared.
        blurredState.value = null
        // Written as a negation so that a NaN blur also exits, since any comparison with NaN is
        // false.
        if (!(blur > 0f) || uri.isBlank()) return@LaunchedEffect
        // Decodes its own smaller bitmap rather than reusing the original, because only the small
        // copy is scaled down further.
        val raw = loadRawBitmap(ctx, uri) ?: return@LaunchedEffect
        val blurred = blurBitmap(raw, blur) ?: return@LaunchedEffect
        blurredState.value = blurred.asImageBitmap()
    }
    return if (blur > 0f) blurredState.value ?: original else original
}

/** 以较大的下采样率（长边约 1024 级）解码原始 Bitmap，供模糊用；失败返回 null。 */
private suspend fun loadRawBitmap(ctx: android.content.Context, ref: String): Bitmap? =
    withContext(Dispatchers.IO) {
        runCatching {
            fun open(): InputStream? =
                if (ImageStore.isLegacy(ref)) ctx.contentResolver.openInputStream(Uri.parse(ref))
                else ImageStore.fileFor(ctx, ref)?.let { FileInputStream(it) }
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            open()?.use { BitmapFactory.decodeStream(it, null, opts) }
            if (opts.outWidth <= 0 || opts.outHeight <= 0) return@runCatching null
            var sample = 1
            // Same halving as the editor image, but with a 1024 limit: 6000 pixels reach sample 4
            // and decode at 1500x1000.
            while (max(opts.outWidth, opts.outHeight) / (sample * 2) >= 1024) sample *= 2
            val real = BitmapFactory.Options().apply { inSampleSize = sample }
            open()?.use { BitmapFactory.decodeStream(it, null, real) }
        }.getOrNull()
    }

/** 模糊目标边长：0（不模糊），否则 160（弱）~ 40（强）像素，按 blur^1.4 非线性变化。 */
private fun blurSide(blur: Float): Int {
    val b = blur.coerceIn(0f, 1f)
    if (b <= 0f) return 0
    // The exponent keeps small blur values close to 160. For example, blur 0.5 gives 160 - 120 *
    // 0.379 ≈ 114.5, which rounds to 115, and blur 1 gives 40.
    return (160f - 120f * b.toDouble().pow(1.4).toFloat()).roundToInt().coerceIn(40, 160)
}

/**
 * 对背景位图做模糊：缩小到 [blurSide] 给出的长边，绘制时再放大铺满，靠插值得到模糊效果。
 * 不需模糊或失败时返回 null。
 */
suspend fun blurBitmap(src: Bitmap, blur: Float): Bitmap? = withContext(Dispatchers.IO) {
    val side = blurSide(blur)
    if (side <= 0) return@withContext null
    runCatching {
        val w = src.width
        val h = src.height
        // Scales the longer side to exactly side pixels. For example, 1500x1000 at side 115
        // becomes 115x77, and coerceAtLeast keeps a thin image from collapsing to zero.
        val scale = side.toFloat() / max(w, h)
        val sw = (w * scale).roundToInt().coerceAtLeast(1)
        val sh = (h * scale).roundToInt().coerceAtLeast(1)
        // Filtered shrinking averages the pixels, and the later upscale in drawCover with medium
        // filtering spreads them into the blur.
        Bitmap.createScaledBitmap(src, sw, sh, true)
    }.getOrNull()
}

/** 把位图按 cover 填满目标画布绘制（居中裁切）。 */
private fun DrawScope.drawCover(bitmap: ImageBitmap) {
    val bw = bitmap.width
    val bh = bitmap.height
    // Guards the divisions below against an empty bitmap.
    if (bw <= 0 || bh <= 0) return
    // The larger ratio makes the image cover both axes. For example, 1500x1000 on a 1080x1920
    // canvas scales by 1.92 to 2880x1920, and dx = -900 crops it evenly left and right.
    val scale = maxOf(size.width / bw, size.height / bh)
    val drawW = bw * scale
    val drawH = bh * scale
    val dx = (size.width - drawW) / 2f
    val dy = (size.height - drawH) / 2f
    drawImage(bitmap, srcOffset = IntOffset.Zero, dstOffset = IntOffset(dx.roundToInt(), dy.roundToInt()),
        srcSize = IntSize(bw, bh), dstSize = IntSize(drawW.roundToInt(), drawH.roundToInt()),
        filterQuality = FilterQuality.Medium)
}
