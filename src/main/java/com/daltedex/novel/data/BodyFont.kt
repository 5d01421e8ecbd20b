package com.daltedex.novel.data

/** 正文字体：跟随系统，或固定衬线体（宋体）。 */
enum class BodyFont(val label: String) {
    SYSTEM("跟随系统"),
    SERIF("衬线体"),
}
