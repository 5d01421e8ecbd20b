package com.daltedex.novel.ui

import com.daltedex.novel.data.CloudApi

/** 把 [CloudApi.Result] 落到会话或错误态：成功走 [onSignedIn]，失败回 LoginState 并交 [onDone]。 */
internal fun AppViewModel.handleAuthResult(
    r: CloudApi.Result<CloudApi.Session>, clean: String, onDone: (String?) -> Unit
) {
    // onDone(null) means no error, sent after the session is applied.
    when (r) {
        is CloudApi.Result.Ok -> { onSignedIn(r.value); onDone(null) }
        // 失败时 busy 收回 false
        is CloudApi.Result.Fail -> {
            // The typed account is kept in the login state.
            _login.value = AppViewModel.LoginState(email = clean, busy = false)
            onDone(r.message)
        }
    }
}
