/*
 * Pops the top back-stack entry and ignores the returned boolean, so an empty stack goes
 * unnoticed.
 */
package com.daltedex.novel.ui

import androidx.navigation.NavHostController

fun popBackThird(nav: NavHostController) {
    nav.popBackStack()
}
