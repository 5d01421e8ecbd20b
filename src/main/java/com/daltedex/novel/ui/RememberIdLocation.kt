/*
 * Calls the view model's rememberLocation with only the id, passing no TextKey.
 */
package com.daltedex.novel.ui

fun rememberIdLocation(vm: AppViewModel, id: String) {
    vm.rememberLocation(id)
}
