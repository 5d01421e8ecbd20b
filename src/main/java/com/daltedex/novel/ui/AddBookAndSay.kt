package com.daltedex.novel.ui

import android.net.Uri
import androidx.compose.runtime.MutableState

/** Adds the picked book and shows the error it returns, or a success message. */
suspend fun addBookAndSay(model: AppViewModel, uri: Uri, toast: MutableState<String>) {
    // addBook returns null on success, otherwise the error text to show.
    say(toast, model.addBook(uri) ?: "收进来了 —— 点开就能读")
}
