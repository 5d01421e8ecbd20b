/*
 * Labeled preset steps for glass backdrop alpha, blur and feather strength, with the default glass
 * alpha.
 */
package com.daltedex.novel.data

const val GLASS_OWNER = "founder"

/** 玻璃质感档（背板透明度），默认 0.45 */
const val GLASS_ALPHA_DEFAULT = 0.45f
/**
 * The third step, 0.45, equals GLASS_ALPHA_DEFAULT.
 */
val GlassAlphaSteps: List<Pair<String, Float>> = listOf(
    "更透" to 0.25f, "通透" to 0.35f, "标准" to 0.45f, "更实" to 0.62f,
)

/** 背板磨砂 / 羽化 强度档（0=关） */
val BackdropBlurSteps: List<Pair<String, Float>> = listOf(
    "不糊" to 0f, "轻" to 0.35f, "中" to 0.65f, "重" to 1f,
)
/**
 * Uses the same values as the blur steps; 0 means off.
 */
val BackdropFeatherSteps: List<Pair<String, Float>> = listOf(
    "不羽化" to 0f, "轻" to 0.35f, "中" to 0.65f, "重" to 1f,
)
