/*
 * Shows the editor's typography and appearance settings as a sheet at the bottom of the screen,
 * with a fixed header and a scrolling column of setting rows. Every swatch and chip builds a copy
 * of either AppearancePrefs or ReadingPrefs with one field changed and passes it to
 * onAppearanceChange or onPrefsChange. The highlighted choice is read back from those same objects
 * on the next recomposition, so the sheet only shows what the host has stored. The image rows
 * appear only while the paper is IMAGE. Choosing IMAGE before any image is set asks the host to
 * pick one instead of switching the paper.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.daltedex.novel.data.AccentPick
import com.daltedex.novel.data.AppearancePrefs
import com.daltedex.novel.data.BackdropBlurSteps
import com.daltedex.novel.data.BackdropFeatherSteps
import com.daltedex.novel.data.BodyFont
import com.daltedex.novel.data.EditorMargin
import com.daltedex.novel.data.EditorPaper
import com.daltedex.novel.data.EditorStyle
import com.daltedex.novel.data.LineSpacing
import com.daltedex.novel.data.ReaderScale
import com.daltedex.novel.data.ReadingPrefs
import com.daltedex.novel.ui.theme.GlassSurface
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.InkFaint
import com.daltedex.novel.ui.theme.InkSoft
import com.daltedex.novel.ui.theme.Line
import com.daltedex.novel.ui.theme.LineFaint
import com.daltedex.novel.ui.theme.PaperCard
import com.daltedex.novel.ui.theme.accentPreview
import com.daltedex.novel.ui.theme.paperPreview

/**
 * 编辑器的 Aa 面板：纸张、样式、配色与材质（外观偏好），字体、字号、行距与写作模式（阅读偏好）。
 * 每一项点下去就把改过一项的副本交给宿主；面板本身不存状态。
 * 「玻璃」材质只给初创会员：[canUseGlass] 为 false 时那一档带锁，点了只提示不生效。
 */
@Composable
internal fun EditorAaSheet(
    visible: Boolean,
    appearance: AppearancePrefs,
    prefs: ReadingPrefs,
    onAppearanceChange: (AppearancePrefs) -> Unit,
    onPrefsChange: (ReadingPrefs) -> Unit,
    onPickEditorImage: () -> Unit,
    onClose: () -> Unit,
    canUseGlass: Boolean = false,
    onToast: (String) -> Unit = {},
) {
    // Returning before the Dialog means a hidden sheet composes nothing, so its remembered scroll
    // states are dropped and each reopening starts scrolled to the top.
    if (!visible) return
    // usePlatformDefaultWidth = false lets the content span the full window width instead of the
    // platform's narrower dialog width. Tapping outside or pressing back calls onClose, the same
    // as the 收起 button.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // A full-size box aligned to BottomCenter pins the sheet to the bottom edge, and the
        // sheet's 0.72 height leaves the top 28% of the window empty.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
            // Only the top corners are rounded, because the bottom edge sits flush with the
            // window.
            GlassSurface(
                shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
                modifier = Modifier.fillMaxWidth().fillMaxHeight(0.72f),
                color = PaperCard,
            ) {
                Column(Modifier.fillMaxSize()) {
                    Row(
                        Modifier.fillMaxWidth().padding(start = 18.dp, top = 16.dp, end = 18.dp, bottom = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("Aa · 排版与外观", color = Ink, fontSize = 16.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                        Text(
                            "收起",
                            color = InkSoft,
                            fontSize = 12.5.sp,
                            modifier = Modifier
                                .clip(RoundedCornerShape(9.dp))
                                .border(1.dp, Line, RoundedCornerShape(9.dp))
                                .clickable(onClick = onClose)
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                        )
                    }
                    // A one-dp divider between the fixed header and the scrolling settings.
                    Box(Modifier.fillMaxWidth().height(1.dp).background(LineFaint))
                    // weight(1f) gives the scrolling area all the height left under the header, so
                    // the header stays put while the settings scroll.
                    Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
                        CardPad {
                            Text("纸张 · ${appearance.editorPaper.label}", color = InkFaint, fontSize = 12.sp)
                            Spacer(Modifier.height(10.dp))
                            // Paper swatches scroll sideways on their own, so any number of
                            // EditorPaper entries fits in one row.
                            Row(
                                Modifier.horizontalScroll(rememberScrollState()),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // A swatch is marked selected by equality with the stored paper.
                                // Tapping the swatch that is already selected still sends a copy
                                // carrying the same value.
                                EditorPaper.entries.forEach { p ->
                                    val (bg, fg) = paperPreview(p)
                                    PaperSwatch(bg, fg, p.label, appearance.editorPaper == p) {
                                        // Image paper needs a picture first; the host picks one and sets it.
                                        if (p == EditorPaper.IMAGE && appearance.editorImageUri.isBlank()) onPickEditorImage()
                                        else onAppearanceChange(appearance.copy(editorPaper = p))
                                    }
                                }
                            }
                        }
                        // Blur and feather only matter for an image backdrop, so these rows exist
                        // only while IMAGE is the current paper.
                        if (appearance.editorPaper == EditorPaper.IMAGE) {
                            SettingLine("底图") {
                                // This chip is an action rather than a choice, so it is never
                                // shown as selected.
                                ChoiceChip("换一张", false) { onPickEditorImage() }
                            }
                            SettingLine("模糊") {
                                // The steps are label/value pairs, and the chip whose value equals
                                // the stored blur is highlighted. If the stored value matches no
                                // step, no chip is highlighted.
                                BackdropBlurSteps.forEach { (label, v) ->
                                    ChoiceChip(label, appearance.editorImageBlur == v) { onAppearanceChange(appearance.copy(editorImageBlur = v)) }
                                }
                            }
                            SettingLine("羽化") {
                                // Works the same way as the blur steps, matched against
                                // editorImageFeather.
                                BackdropFeatherSteps.forEach { (label, v) ->
                                    ChoiceChip(label, appearance.editorImageFeather == v) { onAppearanceChange(appearance.copy(editorImageFeather = v)) }
                                }
                            }
                        }
                        // Style, margin and accent below all go to onAppearanceChange, like the
                        // paper rows above.
                        SettingLine("样式") {
                            EditorStyle.entries.forEach { st ->
                                ChoiceChip(st.label, appearance.style == st) { onAppearanceChange(appearance.copy(style = st)) }
                            }
                        }
                        SettingLine("边距") {
                            EditorMargin.entries.forEach { m ->
                                ChoiceChip(m.label, appearance.margin == m) { onAppearanceChange(appearance.copy(margin = m)) }
                            }
                        }
                        CardPad {
                            Text("强调色 · ${appearance.accent.label}", color = InkFaint, fontSize = 12.sp)
                            Spacer(Modifier.height(10.dp))
                            // The dots are built from AccentPick.entries in order. The selected
                            // index is the stored accent's position in that list, and a tap maps
                            // the index back through the same list.
                            ColorDots(
                                AccentPick.entries.map { it.label to accentPreview(it) },
                                AccentPick.entries.indexOf(appearance.accent),
                            ) { i -> onAppearanceChange(appearance.copy(accent = AccentPick.entries[i])) }
                        }
                        // The ink and surface rows take canUseGlass and onToast unchanged, so the
                        // locked glass option is handled inside that call.
                        InkAndSurfaceLines(appearance, canUseGlass, onAppearanceChange, onToast)
                        // From here on, every row edits ReadingPrefs through onPrefsChange instead
                        // of the appearance prefs.
                        CardPad {
                            Text("字体", color = InkFaint, fontSize = 12.sp)
                            Spacer(Modifier.height(10.dp))
                            // Fonts sit in a ChoiceRow inside a card rather than in a SettingLine.
                            ChoiceRow {
                                BodyFont.entries.forEach { f ->
                                    ChoiceChip(f.label, prefs.font == f) { onPrefsChange(prefs.copy(font = f)) }
                                }
                            }
                        }
                        SettingLine("字号") {
                            ReaderScale.entries.forEach { sc ->
                                ChoiceChip(sc.label, prefs.scale == sc) { onPrefsChange(prefs.copy(scale = sc)) }
                            }
                        }
                        SettingLine("行距") {
                            LineSpacing.entries.forEach { ls ->
                                ChoiceChip(ls.label, prefs.spacing == ls) { onPrefsChange(prefs.copy(spacing = ls)) }
                            }
                        }
                        // The two chips work as a toggle: one tests the flag and the other its
                        // negation, so exactly one is highlighted.
                        SettingLine("专注模式") {
                            ChoiceChip("开", prefs.focusMode) { onPrefsChange(prefs.copy(focusMode = true)) }
                            ChoiceChip("关", !prefs.focusMode) { onPrefsChange(prefs.copy(focusMode = false)) }
                        }
                        // last = true marks this as the final row of the list.
                        SettingLine("光标跟随", last = true) {
                            ChoiceChip("开", prefs.typewriter) { onPrefsChange(prefs.copy(typewriter = true)) }
                            ChoiceChip("关", !prefs.typewriter) { onPrefsChange(prefs.copy(typewriter = false)) }
                        }
                        // Navigation-bar padding plus 24 dp keeps the last row clear of the system
                        // navigation bar once scrolled to the end.
                        Spacer(Modifier.navigationBarsPadding().height(24.dp))
                    }
                }
            }
        }
    }
}
