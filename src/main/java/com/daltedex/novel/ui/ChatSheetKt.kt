package com.daltedex.novel.ui

import android.app.Activity
import android.speech.RecognizerIntent
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

private fun onIntPairIgnored(first: Int, second: Int) {
    return
}

private fun onNoArgIgnored() {
    return
}

private fun onIndexStringIgnored(index: Int, value: String) {
    return
}

private fun getFlag10(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFlag11(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getFlag13(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFlag14(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getText16(state: MutableState<String>): String {
    return state.value
}

private fun getFlag19(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFlag20(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getFlag22(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFlag23(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getList25(state: MutableState<List<String>>): List<String> {
    return state.value
}

private fun getFlag28(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFlag29(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getText31(state: MutableState<String>): String {
    return state.value
}

private fun getIndex34(state: MutableState<Int>): Int {
    return state.value
}

private fun setIndex35(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun getFlag37(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFlag38(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getNullableIndex40(state: MutableState<Int?>): Int? {
    return state.value
}

private fun getNullableIndex43(state: MutableState<Int?>): Int? {
    return state.value
}

private fun createListState(): LazyListState {
    return LazyListState()
}

// Appends the first speech recognition result to the current text, separated by a space.
private fun onSpeechResult(speechText: MutableState<String>, result: ActivityResult) {
    // A cancelled or failed recognition leaves the text unchanged.
    if (result.resultCode != Activity.RESULT_OK) {
        return
    }

    // Missing data, a missing extra or an empty result list all become an empty string, which the
    // blank check below rejects.
    val spoken = result.data
        ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
        ?.firstOrNull()
        .orEmpty()

    if (spoken.isBlank()) {
        return
    }

    val current = getText16(speechText)
    // Blank current text is replaced rather than joined, so no leading space appears; "hello" plus
    // "world" gives "hello world".
    val next = if (current.isBlank()) spoken else "$current $spoken"
    setText17(speechText, next)
}

private fun getFlag55(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFlag56(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isLastItemVisible(listState: LazyListState): Boolean {
    val layout = listState.layoutInfo
    val lastVisible = layout.visibleItemsInfo.lastOrNull()
    // An empty layout, or one not yet measured, has no visible items and counts as being at the
    // end. Otherwise the last visible index must reach the final item: with 10 items, index 9
    // gives true and index 8 gives false.
    return lastVisible == null || lastVisible.index >= layout.totalItemsCount - 1
}
