package com.daltedex.novel.ui

import com.daltedex.novel.data.CloudApi

/** 用 [acc] 的 refresh token 续期。 */
internal suspend fun refreshAccess(acc: CloudApi.Session) = CloudApi.refresh(acc.refresh)
