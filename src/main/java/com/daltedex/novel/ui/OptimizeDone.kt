/*
 * Passes a rewrite Result to the callback and treats an empty success list as an error.
 */
package com.daltedex.novel.ui

/** 改写结果交给回调：空列表或失败时给出错误信息。 */
internal fun optimizeDone(r: Result<List<String>>, onResult: (List<String>?, String?) -> Unit) {
    // Exactly one of the two callback arguments is non-null.
    r.fold(
        onSuccess = { list ->
            if (list.isEmpty()) onResult(null, "没生成出来 —— 再点一次试试")
            else onResult(list, null)
        },
        onFailure = { onResult(null, it.message ?: "改写失败") },
    )
}
