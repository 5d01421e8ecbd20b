/*
 * Records a finished download as Ready with its file and version, or as Failed with the error
 * message.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.RemoteVersion
import java.io.File

internal fun AppViewModel.downloadUpdateResult(outcome: Result<File>, remote: RemoteVersion) {
    _update.value = outcome.fold(
        onSuccess = { file -> UpdateState.Ready(file, remote) },
        onFailure = { throwable -> UpdateState.Failed(throwable.message ?: "下载失败") },
    )
}
