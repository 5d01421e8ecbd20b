/*
 * Maps the outcome of an update check onto the update state, and hides failures when the check is
 * silent.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.RemoteVersion

internal fun AppViewModel.checkUpdateResult(outcome: Result<RemoteVersion>, code: Int, name: String, silent: Boolean) {
    // Only a strictly greater remote code counts as newer, so a remote 12 against an installed 12
    // gives UpToDate.
    outcome.fold(
        onSuccess = { remote ->
            _update.value = if (remote.code > code) UpdateState.Available(remote) else UpdateState.UpToDate(name)
        },
        onFailure = { checkError ->
            _update.value = if (silent) UpdateState.Idle else UpdateState.Failed(checkError.message ?: "检查失败")
        },
    )
}
