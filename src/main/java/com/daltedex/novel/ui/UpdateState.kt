/*
 * Sealed set of update-flow states, so a when over it must cover every case; Ready carries the
 * downloaded APK that installUpdate casts to and installs.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.RemoteVersion
import java.io.File

/**
 * 更新流程的状态：Idle/Checking/UpToDate/Available/Downloading/Ready/Failed。
 */
sealed interface UpdateState {
    data object Idle : UpdateState
    data object Checking : UpdateState
    /** 已是最新，携带本机版本名。 */
    data class UpToDate(val localName: String) : UpdateState
    data class Available(val remote: RemoteVersion) : UpdateState
    data class Downloading(val got: Long, val total: Long) : UpdateState
    data class Ready(val apk: File, val remote: RemoteVersion) : UpdateState
    data class Failed(val reason: String) : UpdateState
}
