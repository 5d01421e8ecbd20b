package com.daltedex.novel.ui

// 光标定位信号：index 为段序号，start/end 为选区；seq 不同则即使位置相同也视为新信号
data class CursorSignal(val index: Int, val start: Int, val end: Int, val seq: Int)
