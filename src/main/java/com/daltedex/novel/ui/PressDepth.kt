package com.daltedex.novel.ui

/** 按下时的缩放比例。 */
object PressDepth {
    /**
     * Pressed cards shrink to 97 percent, Small to 94 percent.
     */
    const val Card = 0.97f
    const val Small = 0.94f
}
