/*
 * Calls the view model's rememberLocation with both the id and the given TextKey.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.TextKey

fun rememberKeyLocation(vm: AppViewModel, id: String, key: TextKey) {
    vm.rememberLocation(id, key)
}
