/*
 * Layout preference choices, each with a display label and hint; AUTO is the default.
 */
package com.daltedex.novel.data

/** 布局偏好：跟随屏幕 / 强制抽屉 / 强制三栏 */
enum class LayoutMode(val label: String, val hint: String) {
    AUTO("跟随屏幕", "竖屏用抽屉，横屏 / 宽屏用三栏"),
    DRAWER("抽屉", "任何屏幕都用左右滑抽屉，不自动分栏"),
    COLUMNS("三栏", "任何屏幕都分三栏并列 —— 竖屏下每栏会很窄");

    companion object { val default = AUTO }
}
