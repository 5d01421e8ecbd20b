/*
 * Four reader size steps, each pairing a display label with a scale factor.
 */
package com.daltedex.novel.data

enum class ReaderScale(val label: String, val factor: Float) {
    S("小", 0.90f),
    /**
     * M is the baseline step, with factor 1.00.
     */
    M("标准", 1.00f),
    L("大", 1.15f),
    XL("特大", 1.30f),
}
