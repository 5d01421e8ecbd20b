package com.daltedex.novel.ui

/** 正在解锁的书：待解的字节、提示问题与上次错误。 */
internal data class LockedJob(val bytes: ByteArray, val question: String?, val error: String? = null)
