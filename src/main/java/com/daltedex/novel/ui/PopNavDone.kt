/*
 * Pops the top back stack entry once and ignores whether anything was popped.
 */
package com.daltedex.novel.ui

import androidx.navigation.NavHostController

private fun popNavDone(nav: NavHostController) { nav.popBackStack() }
