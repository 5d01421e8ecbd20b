package com.daltedex.novel.data

import kotlinx.serialization.Serializable

/**
 * UI preferences stored in a backup: theme colours, editor paper and image
 * controls, backdrop, layout, body font and reader options.
 */
@Serializable
data class BackupSettings(
    val themeMode: String = "",
    val accent: String = "",
    val ink: String = "",
    val editorPaper: String = "",
    val editorStyle: String = "",
    val editorMargin: String = "",
    val paperOpacity: Float = 0.72f,
    val editorImageDim: Float = 0.45f,
    val editorImageBlur: Float = 0f,
    val editorImageFeather: Float = 0f,
    val backdropDim: Float = 0.30f,
    val backdropBlur: Float = 0f,
    val backdropFeather: Float = 0f,
    val layout: String = "",
    val surface: String = "",
    val glassAlpha: Float = 0.62f,
    val bodyFont: String = "",
    val readerScale: String = "",
    val lineSpacing: String = "",
    val focusMode: Boolean = false,
    val agentId: String = "",
    val agentIndex: Int = 0,
)
