/*
 * Holds one session; execute suspends on logout and lets any exception reach its caller.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.CloudApi

// 登出：把当前会话的 access/refresh 交给服务器注销
class SignOutTask(private val session: CloudApi.Session) {
    suspend fun execute() {
        CloudApi.logout(session.access, session.refresh)
    }
}
