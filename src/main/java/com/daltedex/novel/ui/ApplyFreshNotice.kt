package com.daltedex.novel.ui

import com.daltedex.novel.data.Notice

/** 通告比对 + 展示：远端 id ≠ 已关闭的 id 才弹。 */
internal fun AppViewModel.applyFreshNotice(fresh: Notice) {
    // Any id other than the last dismissed one shows again.
    if (prefsStore.readNoticeDismissed() != fresh.id) {
        _notice.value = fresh
    }
}
