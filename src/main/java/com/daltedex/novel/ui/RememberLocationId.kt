package com.daltedex.novel.ui

/**
 * A null id is passed straight to rememberLocation without checks.
 */
private fun rememberLocationId(vm: AppViewModel, id: String?) {
                                        vm.rememberLocation(id)
                                    }
