/*
 * Builds the app's colour, font and line-spacing theme from the user's appearance and reading
 * preferences and publishes it to Compose. LeziNovelTheme picks light or dark mode, then
 * buildColors starts from one of two fixed palettes and replaces the accent, ink and reading-page
 * colours with values derived from a few seed colours. The result goes into LocalLeziColors, and
 * the top-level getters such as Paper and Ink read from it, so callers always see the palette the
 * nearest theme provided. The same palette is also mapped onto a Material 3 ColorScheme. Reading
 * text size is applied by scaling the font scale in LocalDensity.
 */
package com.daltedex.novel.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.SystemFontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.sp
import com.daltedex.novel.data.AccentPick
import com.daltedex.novel.data.AppearancePrefs
import com.daltedex.novel.data.BodyFont
import com.daltedex.novel.data.EditorPaper
import com.daltedex.novel.data.InkPick
import com.daltedex.novel.data.LineSpacing
import com.daltedex.novel.data.ReadingPrefs
import com.daltedex.novel.data.SurfacePick
import com.daltedex.novel.data.ThemeMode

// ——— 基础色板：浅色 / 深色两份 ———
private val LightPalette = LeziColors(
    isDark = false,
    paper = Color(0xFFF7F7F8),
    paperCard = Color(0xFFFFFFFF),
    paperSink = Color(0xFFF2F3F5),
    ink = Color(0xFF141518),
    inkSoft = Color(0xFF5F6368),
    inkFaint = Color(0xFF9AA0A6),
    accent = Color(0xFF2F54EB),
    accentSoft = Color(0xFFEDF1FE),
    accentEdge = Color(0xFFC9D5F8),
    line = Color(0xFFECEDF0),
    lineFaint = Color(0xFFF5F6F8),
    night = Color(0xFF1B1D21),
    onNight = Color(0xFFFFFFFF),
    onAccent = Color(0xFFFFFFFF),
    danger = Color(0xFFC0392B),
    dangerSoft = Color(0xFFFDECEA),
    editorPaper = Color(0xFFF7F7F8),
    editorDesk = Color(0xFFEBECEF),
    editorShell = Color(0xFFFFFFFF),
    editorInk = Color(0xFF141518),
    editorInkSoft = Color(0xFF5F6368),
    editorInkFaint = Color(0xFF9AA0A6),
)
/**
 * In buildColors, this palette and the light one supply only paper, card, sink, line, night, the
 * on-colours and danger. The accent, ink and editor fields here are always overwritten, and the
 * paper fields only get their alpha changed.
 */
private val DarkPalette = LeziColors(
    isDark = true,
    paper = Color(0xFF131416),
    paperCard = Color(0xFF1C1E21),
    paperSink = Color(0xFF17191B),
    ink = Color(0xFFE9EAEC),
    inkSoft = Color(0xFF9AA0A6),
    inkFaint = Color(0xFF6B7075),
    accent = Color(0xFF2F54EB),
    accentSoft = Color(0xFF1A2033),
    accentEdge = Color(0xFF2E3A5C),
    line = Color(0xFF2A2D31),
    lineFaint = Color(0xFF232528),
    night = Color(0xFF2E3237),
    onNight = Color(0xFFEDEEF0),
    onAccent = Color(0xFF121316),
    danger = Color(0xFFE2837A),
    dangerSoft = Color(0xFF3A2120),
    editorPaper = Color(0xFF131416),
    editorDesk = Color(0xFF0B0C0D),
    editorShell = Color(0xFF232528),
    editorInk = Color(0xFFE9EAEC),
    editorInkSoft = Color(0xFF9AA0A6),
    editorInkFaint = Color(0xFF6B7075),
)

/** 遮罩色。 */
val Scrim = Color(0xFF1B1A18)
// —— 当前生效色板：随用户选择在 Composition 内切换 ——
val LocalLeziColors = staticCompositionLocalOf { LightPalette }
/**
 * These defaults apply only when no LeziNovelTheme encloses the caller. Likewise, LocalLeziColors
 * falls back to the raw LightPalette.
 */
val LocalBodyFont = staticCompositionLocalOf<SystemFontFamily> { FontFamily.Default }
val LocalLineSpacing = staticCompositionLocalOf { LineSpacing.STANDARD }

// —— 调用代码照旧写 Paper / Ink / Accent…，读到的是当前色板 ——
val Paper: Color
    /**
     * Each getter reads LocalLeziColors at call time. Because the local is static, providing a new
     * palette recomposes everything under the provider, which keeps the reading and writing pages
     * in step.
     */
    @Composable @ReadOnlyComposable get() = LocalLeziColors.current.paper
val PaperCard: Color
    @Composable @ReadOnlyComposable get() = LocalLeziColors.current.paperCard
val PaperSink: Color
    @Composable @ReadOnlyComposable get() = LocalLeziColors.current.paperSink
val Ink: Color
    @Composable @ReadOnlyComposable get() = LocalLeziColors.current.ink
val InkSoft: Color
    @Composable @ReadOnlyComposable get() = LocalLeziColors.current.inkSoft
val InkFaint: Color
    @Composable @ReadOnlyComposable get() = LocalLeziColors.current.inkFaint
val Accent: Color
    @Composable @ReadOnlyComposable get() = LocalLeziColors.current.accent
val AccentSoft: Color
    @Composable @ReadOnlyComposable get() = LocalLeziColors.current.accentSoft
val AccentEdge: Color
    @Composable @ReadOnlyComposable get() = LocalLeziColors.current.accentEdge
val Line: Color
    @Composable @ReadOnlyComposable get() = LocalLeziColors.current.line
val LineFaint: Color
    @Composable @ReadOnlyComposable get() = LocalLeziColors.current.lineFaint
val Night: Color
    @Composable @ReadOnlyComposable get() = LocalLeziColors.current.night
val OnNight: Color
    @Composable @ReadOnlyComposable get() = LocalLeziColors.current.onNight
val OnAccent: Color
    @Composable @ReadOnlyComposable get() = LocalLeziColors.current.onAccent
val Danger: Color
    @Composable @ReadOnlyComposable get() = LocalLeziColors.current.danger
val DangerSoft: Color
    @Composable @ReadOnlyComposable get() = LocalLeziColors.current.dangerSoft

/** 阅读纸页独立变量，避免和软件外观参数耦合。 */
val EditorPaper: Color
    @Composable @ReadOnlyComposable get() = LocalLeziColors.current.editorPaper
val EditorDesk: Color
    @Composable @ReadOnlyComposable get() = LocalLeziColors.current.editorDesk
val EditorShell: Color
    @Composable @ReadOnlyComposable get() = LocalLeziColors.current.editorShell
val EditorInk: Color
    @Composable @ReadOnlyComposable get() = LocalLeziColors.current.editorInk
val EditorInkSoft: Color
    @Composable @ReadOnlyComposable get() = LocalLeziColors.current.editorInkSoft
val EditorInkFaint: Color
    @Composable @ReadOnlyComposable get() = LocalLeziColors.current.editorInkFaint

/** 当前是否毛玻璃表面。 */
val IsGlass: Boolean
    /**
     * The glass fields are filled in only by buildColors. Their alphas depend solely on dark or
     * light, not on the accent.
     */
    @Composable @ReadOnlyComposable get() = LocalLeziColors.current.glass
val GlassEdge: Color
    @Composable @ReadOnlyComposable get() = LocalLeziColors.current.glassEdge
val GlassEdgeDark: Color
    @Composable @ReadOnlyComposable get() = LocalLeziColors.current.glassEdgeDark
val GlassShadow: Color
    @Composable @ReadOnlyComposable get() = LocalLeziColors.current.glassShadow

/**
 * 由单一强调色种子用 HSV 推导一族 (accent, accentSoft, accentEdge)：同色相、按比例降饱和并设定明度。
 * 浅色下 accent 即种子本身；暗色下三者都按暗色比例重新推导。
 */
private fun accentFamily(seed: Color, dark: Boolean): Triple<Color, Color, Color> {
    // Worked example for the INDIGO seed 0xFF2F54EB: hue ≈ 228, saturation 0.8. In light mode the
    // soft colour is s 0.072 at v 0.995 and the edge is s 0.192 at v 0.97. In dark mode the accent
    // is s 0.608 at v 0.92, the soft colour s 0.24 at v 0.16 and the edge s 0.352 at v 0.30. The
    // seed's own brightness survives only as the light accent.
    val hsv = FloatArray(3)
    android.graphics.Color.colorToHSV(seed.toArgb(), hsv)
    val h = hsv[0]
    val s = hsv[1].coerceIn(0f, 1f)
    return if (!dark) {
        Triple(
            seed,
            Color.hsv(h, (s * 0.09f).coerceIn(0f, 1f), 0.995f), // 柔底
            Color.hsv(h, (s * 0.24f).coerceIn(0f, 1f), 0.97f), // 描边
        )
    } else {
        Triple(
            Color.hsv(h, (s * 0.76f).coerceIn(0f, 1f), 0.92f), // 主强调色
            Color.hsv(h, (s * 0.30f).coerceIn(0f, 1f), 0.16f), // 暗柔底
            Color.hsv(h, (s * 0.44f).coerceIn(0f, 1f), 0.30f), // 暗描边
        )
    }
}

/**
 * 由阅读纸张枚举给出（纸色, 字色, 次级字色）；FOLLOW 直接取当前色板，
 * 其余的次级字色由字色向纸色插值得到。
 */
private fun editorPair(paper: EditorPaper, fallback: LeziColors): Triple<Color, Color, Color> {
    val (bg, fg) = when (paper) {
        // FOLLOW returns early with the palette's ink pair. buildColors then replaces that ink
        // with the chosen ink family, so this raw ink shows only in the third element's place for
        // non-FOLLOW cases.
        EditorPaper.FOLLOW -> return Triple(fallback.paper, fallback.ink, fallback.inkSoft)
        EditorPaper.WHITE -> Color(0xFFFFFFFF) to Color(0xFF1B1A18)
        EditorPaper.CREAM -> Color(0xFFF7F1E1) to Color(0xFF33291B)
        EditorPaper.EYE -> Color(0xFFE4EDE2) to Color(0xFF22301F) // 护眼绿
        EditorPaper.DUSK -> Color(0xFF2A2A27) to Color(0xFFE8E6E1)
        // 自定义背图：纸页保持跟随当前色板。
        EditorPaper.IMAGE -> fallback.paper to fallback.ink
    }
    // The secondary text colour lies 38% of the way from the text colour toward the paper, so it
    // always keeps the same hue relationship as its own paper.
    return Triple(bg, fg, lerp(fg, bg, 0.38f))
}

/**
 * 从纸面色推一档更暗的铺底（同色相按比例压暗），区分「纸」与「铺底」。
 */
private fun deskOf(paper: Color, dark: Boolean): Color {
    // Worked example: white paper (luminance 1) is scaled by 0.90 to about 0.9 grey. The DUSK
    // paper 0x2A2A27 has low luminance and keeps 72% of each channel, which gives a noticeably
    // deeper desk. Alpha is passed through unchanged.
    val f = if (paper.luminance() > 0.45f) 0.90f else 0.72f // 亮底压暗少、暗底压暗多
    return Color(
        paper.red * f,
        paper.green * f,
        paper.blue * f,
        paper.alpha,
    )
}

/**
 * 墨色档位族。浅色表面用深色墨、暗表面换浅色墨，SOFT/WARM/COOL 带轻微冷暖倾向。
 * 返回 (正文 ink, 次级 inkSoft, 更淡 inkFaint)。
 */
private fun inkFamily(pick: InkPick, dark: Boolean): Triple<Color, Color, Color> {
    val base = if (dark) {
        when (pick) {
            InkPick.DEFAULT -> Color(0xFFE9EAEC)
            InkPick.SOFT -> Color(0xFFC9CCD0)
            InkPick.WARM -> Color(0xFFEDE6DA)
            InkPick.COOL -> Color(0xFFDDE4F0)
        }
    } else {
        when (pick) {
            InkPick.DEFAULT -> Color(0xFF141518)
            InkPick.SOFT -> Color(0xFF3A3F45)
            InkPick.WARM -> Color(0xFF2E2318)
            InkPick.COOL -> Color(0xFF121A2C)
        }
    }
    // In dark mode the lighter tones are reached by mixing toward black, and in light mode by
    // mixing toward white. Either way, inkSoft is 30% and inkFaint 58% of the way toward the page
    // background's extreme.
    val toward = if (dark) Color.Black else Color.White
    return Triple(base, toward.let { lerp(base, it, 0.30f) }, toward.let { lerp(base, it, 0.58f) })
}

/**
 * 阅读纸的「中性包边」：取纸面色往白色推（不用强调色），永远中性，切任意调色都不着色。
 */
private fun shellOf(paper: Color): Color {
    // Each channel moves a fraction of the way to 1. White paper stays white. For DUSK, a channel
    // of about 0.165 becomes 0.165 + 0.835 × 0.22 ≈ 0.35, so dark pages get a subtly lighter frame
    // rather than a bright one.
    val f = if (paper.luminance() > 0.45f) 0.90f else 0.22f // 亮底推得多、暗底推得少
    return Color(
        paper.red + (1f - paper.red) * f,
        paper.green + (1f - paper.green) * f,
        paper.blue + (1f - paper.blue) * f,
        paper.alpha,
    )
}

/**
 * 按深浅 + 强调色族 + 墨色 + 阅读纸张枚举生成全套语义色。
 */
private fun buildColors(
    dark: Boolean,
    accentPick: AccentPick,
    inkPick: InkPick,
    editorPaper: EditorPaper,
    hasBackdrop: Boolean,
    glass: Boolean,
    glassAlpha: Float,
): LeziColors {
    // The base is passed to editorPair as its fallback, so FOLLOW and IMAGE pages take their paper
    // from the opaque base, not from the alpha-reduced paper set below.
    val base = if (dark) DarkPalette else LightPalette
    val (accent, accentSoft, accentEdge) = accentFamily(seedOf(accentPick), dark)
    val (ink, inkSoft, inkFaint) = inkFamily(inkPick, dark)
    val (editorBg, editorInkRaw, editorInkSoftRaw) = editorPair(editorPaper, base)
    // With FOLLOW, editor text uses the picked ink family so the reading page matches the app
    // chrome. Other papers keep their fixed text colours so that contrast with their own
    // background holds.
    val editorInk = if (editorPaper == EditorPaper.FOLLOW) ink else editorInkRaw
    val editorInkSoftCandidate = if (editorPaper == EditorPaper.FOLLOW) inkSoft else editorInkSoftRaw
    // With a backdrop image, the page background drops to 42% alpha and the sink to 48%. The card
    // stays at 86% unless glass is on, in which case it stays opaque. editorInkFaint is always
    // recomputed as 62% of the way from editor ink to editor paper, whichever paper is chosen.
    return base.copy(
        paper = base.paper.copy(alpha = if (hasBackdrop) 0.42f else 1f),
        // 有背景图且非毛玻璃时卡片半透明，露出背图；否则保持不透明。
        paperCard = base.paperCard.copy(alpha = if (hasBackdrop && !glass) 0.86f else 1f),
        paperSink = base.paperSink.copy(alpha = if (hasBackdrop) 0.48f else 1f),
        ink = ink,
        inkSoft = inkSoft,
        inkFaint = inkFaint,
        accent = accent,
        accentSoft = accentSoft,
        accentEdge = accentEdge,
        editorPaper = editorBg,
        editorDesk = deskOf(editorBg, dark),
        editorShell = shellOf(editorBg),
        editorInk = editorInk,
        // FOLLOW 时次级字色取墨色族的 inkSoft。
        editorInkSoft = editorInkSoftCandidate,
        editorInkFaint = lerp(editorInk, editorBg, 0.62f),
        glass = glass,
        // 默认毛玻璃边高光/内阴影/外阴影；颜色随深浅切换
        glassEdge = Color.White.copy(alpha = if (dark) 0.20f else 0.85f),
        glassEdgeDark = Color.Black.copy(alpha = if (dark) 0.28f else 0.06f),
        glassShadow = Color.Black.copy(alpha = if (dark) 0.30f else 0.10f),
        glassAlpha = glassAlpha,
    )
}

/** 强调色种子：把枚举映射成色族推导用的源色。 */
private fun seedOf(pick: AccentPick): Color = when (pick) {
    // The INDIGO seed equals the accent in the fixed palettes, so picking it in light mode
    // reproduces the palette's own accent exactly.
    AccentPick.INK_GREEN -> Color(0xFF3F6B5C)
    AccentPick.INDIGO -> Color(0xFF2F54EB)
    AccentPick.TERRACOTTA -> Color(0xFF9C4A34)
    AccentPick.PLUM -> Color(0xFF6B4A76)
    AccentPick.TEAL -> Color(0xFF2F6E6A)
    AccentPick.AMBER -> Color(0xFF8A6420)
}

/**
 * 单个强调色的「主色」预览：按当前深浅走同一套色族推导（取 accent）。
 * 走 @Composable 读 LocalLeziColors 判深浅。
 */
@Composable
fun accentPreview(pick: AccentPick): Color {
    // The preview reads the current mode so that swatches in a picker show the dark-mode
    // derivation when dark mode is active, matching what selecting them would produce.
    val dark = LocalLeziColors.current.isDark
    return accentFamily(seedOf(pick), dark).first
}

/** 阅读纸预览复用同一 editorPair，返回（纸色, 字色）。 */
@Composable
fun paperPreview(paper: EditorPaper): Pair<Color, Color> {
    // paperPreview must be called inside the theme. Outside it, palette is the raw LightPalette
    // and FOLLOW would preview that palette's ink.
    val palette = LocalLeziColors.current
    // Here the fallback is the opaque base palette, as in buildColors. FOLLOW shows the picked
    // ink, IMAGE the base ink.
    val base = if (palette.isDark) DarkPalette else LightPalette
    val (bg, fg, _) = editorPair(paper, base)
    return bg to if (paper == EditorPaper.FOLLOW) palette.ink else fg
}

/**
 * Colour, font size and line height are resolved from composition locals when the style is built,
 * so a style built outside LeziNovelTheme picks up the fallback values.
 */
@Composable
private fun bodyBase() = TextStyle(
    color = EditorInk, fontSize = 17.sp,
    // 字间距 0.2sp。
    letterSpacing = 0.2.sp,
    // 行高由「行距」偏好给出。
    lineHeight = LocalLineSpacing.current.lineHeightSp(17f).sp,
)

/** 正文样式叠加当前正文字体。 */
@Composable
fun bodyTextStyle() = bodyBase().copy(fontFamily = LocalBodyFont.current)

/** 标题样式叠加当前正文字体。 */
@Composable
fun bodyHeadingStyle() = headingBase().copy(fontFamily = LocalBodyFont.current)

/**
 * The heading line height is a fixed 32sp and does not follow LocalLineSpacing, unlike the body
 * style.
 */
@Composable
private fun headingBase() = TextStyle(
    color = EditorInk, fontSize = 22.sp, lineHeight = 32.sp, fontWeight = FontWeight.SemiBold,
    // 标题字间距 0.8sp。
    letterSpacing = 0.8.sp,
)

@Composable
fun LeziNovelTheme(prefs: ReadingPrefs = ReadingPrefs(), appearance: AppearancePrefs = AppearancePrefs(), content: @Composable () -> Unit) {
    // system=跟随、light=固定浅色、dark=固定深色。强调色族随之换（暗柔底/暗描边由族自带）。
    val systemDark = isSystemInDarkTheme()
    // In SYSTEM mode, a change to the device setting recomposes this and rebuilds the palette
    // through the remember keys below.
    val darkTheme = when (appearance.mode) {
        ThemeMode.SYSTEM -> systemDark
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    // 色板随 深浅＋强调色＋阅读纸 联动建表；切换即整页重算（读写页同步改色）。
    val colors = remember(darkTheme, appearance.accent, appearance.ink, appearance.editorPaper, appearance.backdropUri, appearance.surface, appearance.glassAlpha) {
        // A blank backdropUri counts as no backdrop, and only SurfacePick.GLASS turns glass on.
        // Any key change discards the cached palette and rebuilds it.
        buildColors(darkTheme, appearance.accent, appearance.ink, appearance.editorPaper, appearance.backdropUri.isNotBlank(), appearance.surface == SurfacePick.GLASS, appearance.glassAlpha)
    }
    // 阅读偏好（字号）走 Density 缩放：所有 sp 字号随之缩放，无须逐处改。
    val base = LocalDensity.current
    // Only fontScale is multiplied, so dp sizes stay put and only sp text grows. For example, a
    // system fontScale of 1.15 with a factor of 1.2 gives 1.38, so 17sp body text renders as large
    // as about 23.5sp would at scale 1. The remember keys rebuild this when the system density
    // changes.
    val density = remember(base.density, base.fontScale, prefs.scale) {
        Density(base.density, base.fontScale * prefs.scale.factor)
    }
    val bodyFont = when (prefs.font) {
        BodyFont.SYSTEM -> FontFamily.Default
        BodyFont.SERIF -> FontFamily.Serif
    }
    // MaterialTheme is nested inside the provider, so Material components and content both see the
    // scaled density and the new palette.
    CompositionLocalProvider(
        LocalLeziColors provides colors,
        LocalDensity provides density,
        LocalBodyFont provides bodyFont,
        LocalLineSpacing provides prefs.spacing,
    ) {
        // onPrimary takes onAccent in dark mode and onNight in light mode. surfaceVariant takes accentSoft, so
        // Material variant surfaces tint with the chosen accent.
        MaterialTheme(colorScheme = materialScheme(colors, darkTheme), content = content)
    }
}

/** 把语义色板映射到 M3 colorScheme，系统组件（弹窗/按钮等）随用户选色变、不固定蓝。 */
private fun materialScheme(c: LeziColors, dark: Boolean): ColorScheme =
    if (dark) {
        // In dark mode the derived accent is bright (value 0.92), and onAccent is a near-black, so
        // text on primary stays dark. Colour roles not listed here keep Material's defaults.
        darkColorScheme(
            primary = c.accent,
            onPrimary = c.onAccent,
            background = c.paper,
            onBackground = c.ink,
            surface = c.paperCard,
            onSurface = c.ink,
            surfaceVariant = c.accentSoft,
            onSurfaceVariant = c.inkSoft,
            outline = c.line,
        )
    } else {
        // In light mode onPrimary takes onNight, which is white, and sits on the saturated seed
        // accent. Unlisted roles keep Material's light defaults.
        lightColorScheme(
            primary = c.accent,
            onPrimary = c.onNight,
            background = c.paper,
            onBackground = c.ink,
            surface = c.paperCard,
            onSurface = c.ink,
            surfaceVariant = c.accentSoft,
            onSurfaceVariant = c.inkSoft,
            outline = c.line,
        )
    }
