/*
 * Pops one back stack entry and discards the Boolean result of popBackStack.
 */
package com.daltedex.novel.ui

import androidx.navigation.NavHostController

private fun popNavLater(nav: NavHostController) {
    nav.popBackStack()
}
