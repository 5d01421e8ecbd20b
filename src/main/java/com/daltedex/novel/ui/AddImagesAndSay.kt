package com.daltedex.novel.ui

import android.net.Uri
import androidx.compose.runtime.MutableState

/**
 * Same as [addBookAndSay], only for a selected set of picture pages; the message
 * depends on how many pages could be read.
 */
suspend fun addImagesAndSay(model: AppViewModel, uris: List<Uri>, toast: MutableState<String>) {
    val pages = model.addImages(uris)
    say(
        toast,
        when (pages) {
            0 -> "这些图都读不出来 —— 换几张试试"
            1 -> "收了一张图片"
            else -> "收了一本漫画（$pages 页）"
        }
    )
}
