package com.daltedex.novel.ui

// Out of the build: three launchers from WriteScreenKt.5.kt (first commit) that start an editor
// "pulse" animation. The animations they call (editorPulse, editorPulseAfterEdit, pulseButton) are
// declared nowhere, and nothing calls these launchers.

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun flashEditor(scope: CoroutineScope, flash: Animatable<Float, *>, it: MutableState<Boolean>, visible: MutableState<Boolean>) {
    scope.launch { editorPulse(flash, it, visible) }
}

private fun showEditAndPulse(scope: CoroutineScope, flash: Animatable<Float, *>, swungState: MutableState<Boolean>, visible: MutableState<Boolean>, editVisible: MutableState<Boolean>) {
    // launch returns at once, so the edit view becomes visible while the pulse is still running.
    scope.launch { editorPulseAfterEdit(flash, swungState, visible) }
    setEditVisible(editVisible, true)
}

private fun launchPulse(scope: CoroutineScope, flash: Animatable<Float, *>, it: MutableState<Boolean>, visible: MutableState<Boolean>) {
    scope.launch { pulseButton(flash, it, visible) }
}
