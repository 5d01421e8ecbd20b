package com.daltedex.novel.ui

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.spring

/**
 * 动效真相源：UI 只消费这里的曲线与时长（毫秒）。
 */
object Motion {
    /** 标准进出曲线。 */
    val Standard: Easing = CubicBezierEasing(0.32f, 0.72f, 0f, 1f)

    /** 强调曲线：状态变化"生长" / 内容上浮。 */
    val Emphasized: Easing = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)

    /** 退场曲线。 */
    val Exit: Easing = CubicBezierEasing(0.4f, 0f, 1f, 1f)

    /** 页面切换时长。 */
    const val Page = 360

    /** 局部状态（展开/折叠、选中）时长。 */
    const val Short = 220

    /** 内容错落入场的单元微位移（dp）。 */
    const val RiseDp = 14

    /** 按下反馈时长。 */
    const val Press = 120

    /** 列表错落入场的逐项延迟。 */
    const val Stagger = 45

    /** 主强调（Hero 形变）时长。 */
    const val Hero = 480

    /** 弹性收回。 */
    fun <T> pop(dampingRatio: Float = 0.72f, stiffness: Float = 400f): AnimationSpec<T> =
        spring<T>(dampingRatio = dampingRatio, stiffness = stiffness)
}
