package com.daltedex.novel.ui

import com.daltedex.novel.data.CloudApi

/** 注册；成功 / 失败交 handleAuthResult 处理。 */
internal suspend fun AppViewModel.registerRequest(
    clean: String, password: String, onDone: (String?) -> Unit
) { handleAuthResult(CloudApi.register(clean, password), clean, onDone) }
