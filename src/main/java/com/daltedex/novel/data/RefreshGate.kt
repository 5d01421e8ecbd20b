/*
 * Shares one in-flight session refresh among concurrent callers; the lock makes checking and
 * replacing the stored Deferred atomic.
 */
package com.daltedex.novel.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * 合并并发的会话刷新请求：同一时刻最多只有一个刷新在进行。
 */
class RefreshGate {
    private val lock = Any()
    private var inFlight: Deferred<CloudApi.Result<CloudApi.Session>>? = null

    /**
     * 串行化刷新请求。第一个调用者真正执行 [block]；
     * 刷新仍在进行时，后续调用复用同一个 deferred。
     */
    fun refresh(
        scope: CoroutineScope,
        block: suspend () -> CloudApi.Result<CloudApi.Session>,
    ): Deferred<CloudApi.Result<CloudApi.Session>> = synchronized(lock) {
        val current = inFlight
        // Completed or cancelled deferreds are inactive, so later calls start a new refresh
        // instead of reusing an old result.
        if (current == null || !current.isActive) {
            val fresh = scope.async { block() }
            inFlight = fresh
            fresh
        } else {
            current
        }
    }
}
