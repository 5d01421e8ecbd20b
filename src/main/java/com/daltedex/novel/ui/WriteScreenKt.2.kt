package com.daltedex.novel.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeContentPadding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.data.AppearancePrefs
import com.daltedex.novel.data.EditorPaper
import com.daltedex.novel.data.ReadingPrefs
import com.daltedex.novel.ui.theme.LocalLeziColors
import com.daltedex.novel.ui.theme.accent
import com.daltedex.novel.ui.theme.editorInk
import com.daltedex.novel.ui.theme.editorInkFaint
import com.daltedex.novel.ui.theme.editorInkSoft
import com.daltedex.novel.ui.theme.editorPaper
import com.daltedex.novel.ui.theme.paper
import com.daltedex.novel.ui.theme.scrim
import kotlinx.coroutines.CoroutineScope

// 工具面板完全展开时的高度。
private val ToolsPanelHeight = 180.dp

/**
 * The 12dp shadow is drawn under the top bar and also counted in DrawerTop, so changing it here
 * moves the tools panel's top edge with it.
 */
private val TopShadowHeight = 12.dp

// 工具面板顶边：顶栏高度 + 分隔线 + 顶栏阴影。
private val DrawerTop = 52.dp + 1.dp + TopShadowHeight

/**
 * 编辑器主体：背景、顶栏、查找/替换条、正文区、悬浮操作钮与工具面板。
 */
@Composable
private fun writeScreenEditorContent(
    prefs: AppearancePrefs, paperColor: Color, paperImage: ImageBitmap?, immersive: Boolean, chromeColor: Color,
    undoStack: UndoStack, bodyState: MutableState<String>, replaceVisible: MutableState<Boolean>, showToast: (String) -> Unit, onBodyChanged: (String) -> Unit,
    matchCase: MutableState<Boolean>, wholeWord: MutableState<Boolean>, editable: Boolean, onListClick: () -> Unit, scope: CoroutineScope,
    toolsDragging: MutableState<Boolean>, toolsAnimation: Animatable<Float, AnimationVector1D>, toolsExpanded: MutableState<Boolean>, onToolsClick: () -> Unit, onOrbToggle: (Boolean) -> Unit,
    dragProgress: Float, framed: Boolean, toolsTag: String, dragThreshold: Float, feedback: HapticFeedback, dividerColor: Color, onBack: () -> Unit,
    documentTitle: String, todayCount: Int, wordCount: Int, fontPanelOpen: MutableState<Boolean>, searchVisible: MutableState<Boolean>, searchText: MutableState<String>, matches: MutableState<List<Int>>, matchIndex: MutableIntState, replaceText: MutableState<String>,
    paperAlpha: Float, readingPrefs: ReadingPrefs, pendingScroll: MutableState<Boolean>, chapterMarks: Map<Int, String>, scrollState: ScrollState, pageTitle: String, copiedText: String, highlights: Map<Int, Int>, cursorAnchor: MutableState<Int>, lineIndex: MutableIntState,
    toolsVisible: MutableState<Boolean>, clipboard: ClipboardManager, panelAnimating: MutableState<Boolean>,
) {
    // Image paper keeps the theme paper colour as its base under the picture; the other paper
    // kinds use the passed-in paperColor. The image argument below is null for non-image paper, so
    // those get only the flat colour.
    val editorPaperColor = if (prefs.editorPaper == EditorPaper.IMAGE) editorPaper else paperColor
    // 编辑器背景层：纸色底；图片纸时叠上图片，并按偏好调暗、羽化。
    val editorBackdrop = Modifier
        .fillMaxSize()
        .background(editorPaperColor)
        .editorBackdrop(
            if (prefs.editorPaper == EditorPaper.IMAGE) paperImage else null,
            paper,
            prefs.editorImageDim,
            prefs.editorImageFeather,
        )
    Box(
        modifier = editorBackdrop,
    ) {
        // 非沉浸且不是图片纸时，在状态栏区域铺一条顶栏色。
        if (!immersive && prefs.editorPaper != EditorPaper.IMAGE) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .windowInsetsTopHeight(WindowInsets.statusBars)
                    .background(chromeColor),
            )
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .fadeInOnce(340, 10f)
                // 非沉浸时内容收进安全区。
                .then(if (!immersive) Modifier.safeContentPadding() else Modifier),
        ) {
            // 顶栏：返回、标题、今日/总字数、Aa。在顶栏上拖动可拉出工具面板。
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(chromeColor)
                    .then(toolsGesture(toolsTag, scope, dragThreshold, feedback, toolsAnimation, toolsDragging, toolsExpanded, false))
            ) {
                // This 52dp height is also hard-coded in DrawerTop. Change both together, or the
                // panel will no longer start right under the bar.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                        .padding(start = 4.dp, end = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = onBack) { BackIcon() }
                    // 标题可点，打开目录。
                    Text(
                        documentTitle, fontSize = 14.sp, fontWeight = FontWeight.Medium, color = editorInk,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(8.dp))
                            .clickable(enabled = editable, onClick = onListClick)
                            .padding(horizontal = 2.dp, vertical = 6.dp),
                    )
                    // A zero count hides both the label and its spacer, so the word count moves up
                    // against the title.
                    if (todayCount > 0) {
                        // The "tnum" setting uses tabular figures, so the text keeps its width
                        // while the count changes.
                        Text("今日 $todayCount", fontSize = 12.sp, color = editorInkFaint,
                            style = androidx.compose.ui.text.TextStyle(fontFeatureSettings = "tnum"))
                        androidx.compose.foundation.layout.Spacer(Modifier.width(10.dp))
                    }
                    Text("$wordCount 字", fontSize = 12.sp, color = editorInkFaint,
                        style = androidx.compose.ui.text.TextStyle(fontFeatureSettings = "tnum"))
                    Text("Aa", fontSize = 13.sp, color = editorInkSoft,
                        modifier = Modifier
                            .padding(start = 4.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { toggleFontPanel(fontPanelOpen) }
                            .padding(horizontal = 8.dp, vertical = 6.dp))
                }
                // This 1dp divider is the "+ 1.dp" in DrawerTop.
                Box(Modifier.fillMaxWidth().height(1.dp).background(dividerColor))
            }
            BarShadow(TopShadowHeight, 0.11f)

            // 查找/替换条
            val searchBarHeight = 46.dp
            // The focus requester is remembered inside this branch, so closing the bar drops it
            // and reopening creates a new one.
            if (searchOpen(searchVisible)) {
                // 打开查找条时让查找框取焦。
                val searchFocus = remember { FocusRequester() }
                // Inside this branch the key is always true. The effect therefore runs once each
                // time the bar enters composition, not on every recomposition.
                LaunchedEffect(searchOpen(searchVisible)) { focusEditorEffect(searchFocus) }
                Column(Modifier.fillMaxWidth().background(chromeColor)) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .height(searchBarHeight)
                            .padding(start = 16.dp, end = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Every keystroke goes through updateSearch. It receives the body and the
                        // case and whole-word flags, and refreshes the match list and index.
                        androidx.compose.foundation.text.BasicTextField(
                            value = searchTextValue(searchText),
                            onValueChange = { updateSearch(searchText, bodyState, matches, matchIndex, matchCase, wholeWord, it) },
                            modifier = Modifier
                                .weight(1f)
                                .focusRequester(searchFocus),
                            singleLine = true,
                            textStyle = androidx.compose.ui.text.TextStyle(fontSize = 13.5.sp, color = editorInk),
                            cursorBrush = androidx.compose.ui.graphics.SolidColor(accent),
                            decorationBox = { field -> searchFieldDecoration(searchText, field) },
                        )
                        // "Not found" appears only when a non-blank query has no hits. A blank
                        // query shows an empty label instead.
                        val matchError = matchList(matches).isEmpty() && searchTextValue(searchText).isNotBlank()
                        Text(
                            when {
                                matchError -> "没找到"
                                // The position is shown from 1. For example, matchIndex 0 with 3
                                // matches reads "1/3".
                                searchTextValue(searchText).isBlank() -> ""
                                else -> "${matchPosition(matchIndex) + 1}/${matchList(matches).size}"
                            },
                            fontSize = 12.sp, color = if (matchError) editorInkSoft else editorInkFaint,
                            style = androidx.compose.ui.text.TextStyle(fontFeatureSettings = "tnum"),
                        )
                        androidx.compose.foundation.layout.Spacer(Modifier.width(8.dp))
                        // With no matches, the arrows are dimmed to 35% alpha and their click is
                        // disabled. The same applies to "›" below.
                        Text(
                            "‹", fontSize = 17.sp, color = if (matchList(matches).isEmpty()) editorInkFaint.copy(alpha = 0.35f) else editorInkSoft,
                            modifier = Modifier
                                .clip(RoundedCornerShape(7.dp))
                                .clickable(enabled = matchList(matches).isNotEmpty()) { onPrevMatch(matches, matchIndex, bodyState, matchCase, wholeWord) }
                                .padding(horizontal = 9.dp, vertical = 4.dp),
                        )
                        Text(
                            "›", fontSize = 17.sp, color = if (matchList(matches).isEmpty()) editorInkFaint.copy(alpha = 0.35f) else editorInkSoft,
                            modifier = Modifier
                                .clip(RoundedCornerShape(7.dp))
                                .clickable(enabled = matchList(matches).isNotEmpty()) { onNextMatch(matches, matchIndex, bodyState, matchCase, wholeWord) }
                                .padding(horizontal = 9.dp, vertical = 4.dp),
                        )
                        Text(
                            "×", fontSize = 15.sp, color = editorInkSoft,
                            modifier = Modifier
                                .clip(RoundedCornerShape(7.dp))
                                .clickable { clearSearch(searchVisible, searchText, matches, replaceVisible, matchCase) }
                                .padding(horizontal = 8.dp, vertical = 4.dp),
                        )
                    }
                    // 替换：只有"全部替换"，有命中时才可点。
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .height(44.dp)
                            .padding(start = 16.dp, end = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        androidx.compose.foundation.text.BasicTextField(
                            value = replaceValue(replaceText),
                            onValueChange = { onReplaceChange(replaceText, it) },
                            modifier = Modifier.weight(1f),
                            singleLine = true,
                            textStyle = androidx.compose.ui.text.TextStyle(fontSize = 13.5.sp, color = editorInk),
                            cursorBrush = androidx.compose.ui.graphics.SolidColor(accent),
                            decorationBox = { field -> replaceFieldDecoration(replaceText, field) },
                        )
                        // With no matches, the clickable modifier is left out entirely rather than
                        // disabled. This call is the only place here that receives both the
                        // replace text and the undo stack together.
                        Text(
                            "全部替换", fontSize = 12.5.sp,
                            color = if (matchList(matches).isEmpty()) editorInkFaint.copy(alpha = 0.35f) else accent,
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .then(
                                    if (matchList(matches).isEmpty()) Modifier
                                    else Modifier.clickable { onReplaceAll(undoStack, showToast, searchText, matches, bodyState, replaceVisible, replaceText, onBodyChanged, matchIndex, matchCase, wholeWord) }
                                )
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                        )
                    }
                    Box(Modifier.fillMaxWidth().height(1.dp).background(dividerColor))
                }
            }

            // 正文区：有边框时纸在区内留边距。
            val pageShape = RoundedCornerShape(14.dp)
            // 深色主题或深色纸时不画投影，改画细描边。
            val dark = LocalLeziColors.current.isDark
            // This tests the theme paper colour, not paperColor. For example, a paper luminance of
            // 0.3 counts as dark even in a light theme.
            val pageIsDark = dark || editorPaper.luminance() < 0.42f
            // Margins apply only when framed. There is no bottom padding, so the page always runs
            // to the bottom of the area.
            val pageSide = if (framed) prefs.margin.sides.dp else 0.dp
            val pageTop = if (framed) prefs.margin.top.dp else 0.dp
            // When framed on a non-image paper, the margin area is painted paperColor. Otherwise
            // it stays transparent so the backdrop image shows through.
            Box(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(
                        if (framed && prefs.editorPaper != EditorPaper.IMAGE) paperColor else Color.Transparent,
                    ),
            ) {
                // The shadow comes before the clip and uses clip = false, so it is drawn outside
                // the rounded page. On a dark page both shadow alphas are 0. The border is 7%
                // white in a dark theme and 55% white when only the paper is dark.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .then(if (framed) Modifier.padding(start = pageSide, top = pageTop, end = pageSide) else Modifier)
                        .then(if (framed) Modifier
                            .shadow(
                                if (pageIsDark) 0.dp else 12.dp,
                                pageShape,
                                clip = false,
                                ambientColor = Color.Black.copy(alpha = if (pageIsDark) 0f else 0.07f),
                                spotColor = Color.Black.copy(alpha = if (pageIsDark) 0f else 0.13f),
                            )
                            .clip(pageShape)
                            .background(editorPaper.copy(alpha = paperAlpha))
                            .then(if (pageIsDark) Modifier.border(1.dp, if (dark) Color.White.copy(alpha = 0.07f) else Color.White.copy(alpha = 0.55f), pageShape) else Modifier)
                        else Modifier.background(editorPaper.copy(alpha = paperAlpha))),
                ) {
                    // BoxWithConstraints gives writeScreenBody its own scope, passed as boxScope.
                    BoxWithConstraints(Modifier.fillMaxSize()) {
                        writeScreenBody(
                            boxScope = this,
                            readingPrefs = readingPrefs,
                            pendingScroll = pendingScroll,
                            chapterMarks = chapterMarks,
                            scrollState = scrollState,
                            framed = framed,
                            paperAlpha = paperAlpha,
                            pageTitle = pageTitle,
                            copiedText = copiedText,
                            bodyState = bodyState,
                            highlights = highlights,
                            cursorAnchor = cursorAnchor,
                            replaceVisible = replaceVisible,
                            undoStack = undoStack,
                            onBodyChanged = onBodyChanged,
                            matchCase = matchCase,
                            wholeWord = wholeWord,
                            lineIndex = lineIndex,
                        )
                    }
                }
            }
        }
        // 悬浮操作钮：撤销、重做、目录（可编辑且非沉浸时）、工具。
        val editActions = listOfNotNull(
            OrbAction("undo", "撤销") {
                undoEdit(undoStack, showToast, bodyState, replaceVisible, onBodyChanged, matchCase, wholeWord)
            },
            OrbAction("redo", "重做") {
                redoEdit(undoStack, showToast, bodyState, replaceVisible, onBodyChanged, matchCase, wholeWord)
            },
            if (editable && !immersive) OrbAction("list", "目录", onListClick) else null,
            OrbAction("slider", "工具") {
                openSlider(scope, toolsAnimation, toolsDragging, toolsExpanded)
            },
        )
        // The tools action is passed only when the page is editable; otherwise it is null. The
        // action list above drops the contents entry when not editable or in immersive mode,
        // because listOfNotNull removes the null.
        EditorOrb(
            editActions, if (editable) onToolsClick else null, onOrbToggle,
            Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 16.dp, bottom = 14.dp),
        )
        // 工具面板：随拖动进度展开，顶栏下方铺一层遮罩。
        if (dragProgress > 0f) {
            // Nothing in this block is composed until dragProgress is above 0. The scrim starts at
            // DrawerTop so the top bar stays uncovered and can still be dragged. Its alpha scales
            // with progress: at 0.5 it is 0.26 × 0.5 = 0.13. Unlike the top bar and the panel,
            // this toolsGesture call omits the trailing false, so that parameter takes its
            // default.
            Box(
                Modifier
                    .fillMaxSize()
                    .padding(top = DrawerTop)
                    .background(scrim.copy(alpha = 0.26f * dragProgress))
                    .then(
                        toolsGesture(
                            toolsTag,
                            scope,
                            dragThreshold,
                            feedback,
                            toolsAnimation,
                            toolsDragging,
                            toolsExpanded,
                        )
                    ),
            )
            // Declared after the scrim, so it draws on top of it. Its height follows progress: at
            // 0.5 it is 180 × 0.5 = 90dp. The offset is absolute from the outer Box, which is not
            // inset by safeContentPadding.
            Box(
                Modifier
                    .align(Alignment.TopStart)
                    .offset(y = DrawerTop)
                    .fillMaxWidth()
                    .height(ToolsPanelHeight * dragProgress)
                    // 展开过程中面板内容按当前高度裁切。
                    .clipToBounds()
                    .then(
                        toolsGesture(
                            toolsTag, scope, dragThreshold, feedback,
                            toolsAnimation, toolsDragging, toolsExpanded,
                            false,
                        )
                    ),
            ) {
                // The callbacks are positional, so their order must match ToolsPanel's parameter
                // order.
                ToolsPanel(
                    { toggleToolsVisible(toolsVisible) },
                    { copySelection(showToast, clipboard, copiedText, bodyState) },
                    { dismissPanel(panelAnimating) },
                    { closeToolsPanel(scope, toolsAnimation, toolsDragging, toolsExpanded, searchVisible) },
                    { toolsActionA(undoStack, showToast, bodyState, replaceVisible, onBodyChanged, matchCase, wholeWord) },
                    { toolsActionB(undoStack, showToast, bodyState, replaceVisible, onBodyChanged, matchCase, wholeWord) },
                )
            }
        }
    }
}
