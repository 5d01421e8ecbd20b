package com.daltedex.novel.ui

import com.daltedex.novel.data.CloudApi

/** 登录；成功 / 失败交 handleAuthResult 处理。 */
internal suspend fun AppViewModel.loginRequest(
    clean: String, password: String, onDone: (String?) -> Unit
) { handleAuthResult(CloudApi.login(clean, password), clean, onDone) }
