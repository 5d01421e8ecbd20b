/*
 * Suspends on the view model's libText for the given library item and returns its nullable string
 * result unchanged.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.LibItem

suspend fun libTextLookup(vm: AppViewModel, item: LibItem): String? = vm.libText(item)
