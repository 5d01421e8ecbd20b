/*
 * Two-valued enum naming left or right, visible only within this module.
 */
package com.daltedex.novel.ui

internal enum class Side { Left, Right }
