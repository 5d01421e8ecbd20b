/*
 * Pops one back stack entry and ignores whether the stack held anything to pop.
 */
package com.daltedex.novel.ui

import androidx.navigation.NavHostController

private fun popNavOnce(nav: NavHostController) {
    nav.popBackStack()
}
