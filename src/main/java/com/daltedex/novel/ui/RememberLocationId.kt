package com.daltedex.novel.ui

/**
 * The id is passed straight to rememberLocation without checks.
 */
private fun rememberLocationId(vm: AppViewModel, id: String) {
                                        vm.rememberLocation(id)
                                    }
