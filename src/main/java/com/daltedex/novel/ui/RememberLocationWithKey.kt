/*
 * Forwards the id and text key unchanged to the view model's rememberLocation.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.TextKey

private fun rememberLocationWithKey(vm: AppViewModel, id: String, key: TextKey) {
                                        vm.rememberLocation(id, key)
                                    }
