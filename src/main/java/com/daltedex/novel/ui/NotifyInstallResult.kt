package com.daltedex.novel.ui

/**
 * 把 install 结果翻成 onNotify 文案：
 *  - 成功 + fallback 文案 → 「系统安装会话不可用，已换备用方式：…」
 *  - 失败 → 「打不开安装器：…」（成功且无 fallback 则不通知）
 */
fun notifyInstallResult(outcome: Result<String?>, onNotify: (String) -> Unit) {
    // A null fallback means the system session worked, so nothing is shown.
    outcome.onSuccess { fb ->
        if (fb != null) onNotify("系统安装会话不可用，已换备用方式：$fb")
    }
    outcome.onFailure { e -> onNotify("打不开安装器：${e.message}") }
}
