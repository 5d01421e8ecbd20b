package com.daltedex.novel.ui

/** 栏位布局。 */
enum class PaneLayout {
    /** 单栏 + 抽屉。 */
    DRAWER,

    /** 多栏并列。 */
    COLUMNS;

    /**
     * True only for COLUMNS; DRAWER (single pane plus drawer) yields false.
     */
    val isColumns get() = this == COLUMNS
}
