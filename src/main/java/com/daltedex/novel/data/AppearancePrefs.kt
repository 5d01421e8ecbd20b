package com.daltedex.novel.data

/**
 * 外观偏好配置的总装。
 */
data class AppearancePrefs(
    val mode: ThemeMode = ThemeMode.default,
    val accent: AccentPick = AccentPick.default,
    val ink: InkPick = InkPick.default,
    val editorPaper: EditorPaper = EditorPaper.default,
    val style: EditorStyle = EditorStyle.default,
    val margin: EditorMargin = EditorMargin.default,
    val paperOpacity: Float = 0.72f,
    val editorImageUri: String = "",
    val editorImageDim: Float = 0.45f,
    val editorImageBlur: Float = 0f,
    val editorImageFeather: Float = 0f,
    val backdropUri: String = "",        // 应用背景：自定义全局底图（空 = 未设置）
    val backdropDim: Float = 0.30f,
    val backdropBlur: Float = 0f,        // 背板磨砂强度 0=关
    val backdropFeather: Float = 0f,     // 羽化强度 0=关
    val layout: LayoutMode = LayoutMode.default, // 布局全局覆写
    val surface: SurfacePick = SurfacePick.default, // 底色档
    val glassAlpha: Float = GLASS_ALPHA_DEFAULT, // 玻璃质感档
)
