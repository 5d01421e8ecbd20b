/*
 * Calls popBackStack a single time and discards the returned Boolean.
 */
package com.daltedex.novel.ui

import androidx.navigation.NavHostController

private fun popNavTwice(nav: NavHostController) {
    nav.popBackStack()
}
