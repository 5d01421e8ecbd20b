/*
 * Tracks how far each of two side drawers is open, as a fraction from 0 to 1, using the drag value
 * during a gesture and an Animatable otherwise. Callers call dragLeft or dragRight while dragging,
 * then settleLeft or settleRight, which animates from the last drag value to the target and
 * recomputes drawerOpen.
 */
package com.daltedex.novel.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.ranges.coerceIn

// Progress state of the left and right work drawers: a live drag value while the
// user is dragging, otherwise the animated value.
internal class WorkLayerState {
    var catalogPage: CatalogPage by mutableStateOf(CatalogPage.List)
    var catalogFilter: String by mutableStateOf("全部")

    private val leftAnim = Animatable(0f)
    private val rightAnim = Animatable(0f)
    private var leftDrag by mutableStateOf<Float?>(null)
    private var rightDrag by mutableStateOf<Float?>(null)

    /**
     * A null drag value means no gesture is active, so the animated value is shown.
     */
    val left: Float get() = leftDrag ?: leftAnim.value
    val right: Float get() = rightDrag ?: rightAnim.value

    var swipeLock: Boolean = false

    var drawerOpen by mutableStateOf(false)
        private set

    fun resetCatalog() {
        catalogPage = CatalogPage.List
    }

    fun dragLeft(progress: Float) {
        leftDrag = progress.coerceIn(0f, 1f)
    }

    fun dragRight(progress: Float) {
        rightDrag = progress.coerceIn(0f, 1f)
    }

    suspend fun settleLeft(target: Float) {
        val from = leftDrag ?: leftAnim.value
        leftDrag = null
        // Snapping to the last drag value first starts the animation where the finger stopped,
        // with no jump.
        leftAnim.snapTo(from)
        // Moving up, for example from 0.3 to 1, uses Standard easing; moving down uses Exit.
        leftAnim.animateTo(target, tween(220, easing = if (target > from) Motion.Standard else Motion.Exit))
        if (target <= 0f) resetCatalog()
        // Either side past halfway counts as open, so left 1 and right 0 give true.
        drawerOpen = leftAnim.value > 0.5f || rightAnim.value > 0.5f
    }

    suspend fun settleRight(target: Float) {
        val from = rightDrag ?: rightAnim.value
        rightDrag = null
        rightAnim.snapTo(from)
        rightAnim.animateTo(target, tween(220, easing = if (target > from) Motion.Standard else Motion.Exit))
        drawerOpen = leftAnim.value > 0.5f || rightAnim.value > 0.5f
    }
}
