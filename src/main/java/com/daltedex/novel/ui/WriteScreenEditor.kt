/*
 * Draws the writing screen's editor and the editable paragraph fields inside it.
 * writeScreenEditorContent stacks the paper backdrop, the top bar, an optional find/replace bar,
 * the page, the floating orb and a tools drawer whose height and scrim follow dragProgress. It
 * hands the page to writeScreenBoxContent, which renders one ParagraphField per entry of paras and
 * turns field events into list edits. Every edit takes an undo snapshot first, writes a new list
 * into paras and then calls commitChanges. Split and merge also set focusTarget and focusCaret.
 * Caret reports flow back through caretLine, and typewriter mode uses them to centre the caret
 * line.
 */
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
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.safeContent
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
import com.daltedex.novel.ui.theme.Accent
import com.daltedex.novel.ui.theme.EditorInk
import com.daltedex.novel.ui.theme.EditorInkFaint
import com.daltedex.novel.ui.theme.EditorInkSoft
import com.daltedex.novel.ui.theme.EditorPaper
import com.daltedex.novel.ui.theme.Paper
import com.daltedex.novel.ui.theme.Scrim
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.key
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import com.daltedex.novel.ui.theme.bodyHeadingStyle
import kotlin.math.roundToInt
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextIndent
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.TextRange
import com.daltedex.novel.ui.theme.bodyTextStyle
import com.daltedex.novel.ui.theme.InkFaint
import kotlin.math.abs

// 工具面板完全展开时的高度。
internal val ToolsPanelHeight = 180.dp

/**
 * Shared by BarShadow under the top bar and by DrawerTop, so the drawer starts exactly where the
 * shadow ends.
 */
private val TopShadowHeight = 12.dp

// 工具面板顶边：顶栏高度 + 分隔线 + 顶栏阴影。
private val DrawerTop = 52.dp + 1.dp + TopShadowHeight

/**
 * 编辑器主体：背景、顶栏、查找/替换条、正文区、悬浮操作钮与工具面板。
 */
@Composable
internal fun writeScreenEditorContent(
    prefs: AppearancePrefs, paperColor: Color, paperImage: ImageBitmap?, immersive: Boolean, chromeColor: Color,
    undoStack: UndoStack, paras: MutableState<List<String>>, focusedIndex: MutableState<Int?>, showToast: (String) -> Unit, onParagraphsChange: (List<String>) -> Unit,
    pendingFocus: MutableState<Int?>, pendingCursor: MutableState<Triple<Int, Int, Int>?>, editable: Boolean, onListClick: () -> Unit, scope: CoroutineScope,
    dragPull: MutableState<Float?>, toolsAnimation: Animatable<Float, AnimationVector1D>, toolsExpanded: MutableState<Boolean>, onToolsClick: () -> Unit, onOrbToggle: (Boolean) -> Unit,
    dragProgress: Float, framed: Boolean, toolsTag: String, dragThreshold: Float, feedback: HapticFeedback, dividerColor: Color, onBack: () -> Unit,
    documentTitle: String, todayCount: Int, wordCount: Int, fontPanelOpen: MutableState<Boolean>, searchVisible: MutableState<Boolean>, searchText: MutableState<String>, matches: MutableState<List<Triple<Int, Int, Int>>>, matchIndex: MutableIntState, replaceText: MutableState<String>,
    paperAlpha: Float, readingPrefs: ReadingPrefs, caretLine: MutableState<Triple<Int, Float, Int>>, paraTops: MutableMap<Int, Float>, scrollState: ScrollState, pageTitle: String?, copiedText: String, requesters: MutableMap<Int, FocusRequester>, requestCursor: MutableState<CursorSignal>, lineIndex: MutableIntState,
    toolsVisible: MutableState<Boolean>, clipboard: ClipboardManager, panelAnimating: MutableState<Boolean>,
) {
    // Unqualified EditorPaper in this file is the theme colour; the data enum of the same name is
    // always written fully qualified. Image paper draws over that theme colour, and any other
    // paper uses paperColor.
    val editorPaperColor = if (prefs.editorPaper == com.daltedex.novel.data.EditorPaper.IMAGE) EditorPaper else paperColor
    // 编辑器背景层：纸色底；图片纸时叠上图片，并按偏好调暗、羽化。
    val editorBackdrop = Modifier
        .fillMaxSize()
        .background(editorPaperColor)
        .editorBackdrop(
            if (prefs.editorPaper == com.daltedex.novel.data.EditorPaper.IMAGE) paperImage else null,
            Paper,
            prefs.editorImageDim,
            prefs.editorImageFeather,
        )
    // All other layers sit in this Box, so the orb and the tools drawer can overlay the page with
    // align and offset.
    Box(
        modifier = editorBackdrop,
    ) {
        // 非沉浸且不是图片纸时，在状态栏区域铺一条顶栏色。
        if (!immersive && prefs.editorPaper != com.daltedex.novel.data.EditorPaper.IMAGE) {
            // Image paper is left out so the picture shows behind the status bar instead of a flat
            // chrome strip.
            Box(
                Modifier
                    .fillMaxWidth()
                    .windowInsetsTopHeight(WindowInsets.statusBars)
                    .background(chromeColor),
            )
        }
        // In immersive mode there is no inset padding, so the top bar starts at the very top edge;
        // DrawerTop below makes the same distinction.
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
                    .then(toolsGesture(toolsTag, scope, dragThreshold, feedback, toolsAnimation, dragPull, toolsExpanded, false))
            ) {
                // The 52dp height here is one of the terms in DrawerTop; changing it moves the bar
                // but not the drawer.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                        .padding(start = 4.dp, end = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = onBack) { ComposableSingletonsWriteScreen.backIcon() }
                    // 标题可点，打开目录。
                    Text(
                        documentTitle, fontSize = 14.sp, fontWeight = FontWeight.Medium, color = EditorInk,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(8.dp))
                            .clickable(enabled = editable, onClick = onListClick)
                            .padding(horizontal = 2.dp, vertical = 6.dp),
                    )
                    // The today count is shown only once it is positive; a zero or negative value
                    // hides the label and its spacer.
                    if (todayCount > 0) {
                        // The tnum font feature gives every digit the same width, so the counters
                        // do not shift sideways while the numbers change.
                        Text("今日 $todayCount", fontSize = 12.sp, color = EditorInkFaint,
                            style = androidx.compose.ui.text.TextStyle(fontFeatureSettings = "tnum"))
                        androidx.compose.foundation.layout.Spacer(Modifier.width(10.dp))
                    }
                    Text("$wordCount 字", fontSize = 12.sp, color = EditorInkFaint,
                        style = androidx.compose.ui.text.TextStyle(fontFeatureSettings = "tnum"))
                    Text("Aa", fontSize = 13.sp, color = EditorInkSoft,
                        modifier = Modifier
                            .padding(start = 4.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { showPanel(fontPanelOpen) }
                            .padding(horizontal = 8.dp, vertical = 6.dp))
                }
                // This 1dp divider is the second term in DrawerTop.
                Box(Modifier.fillMaxWidth().height(1.dp).background(dividerColor))
            }
            // Drawn outside the chrome Column, so it lies over the content below and is not part
            // of the drag area.
            BarShadow(TopShadowHeight, 0.11f)

            // 查找/替换条
            val searchBarHeight = 46.dp
            // The whole bar, including its remembered focus requester, leaves composition when the
            // flag turns false and is created anew on the next open.
            if (readFlag(searchVisible)) {
                // 打开查找条时让查找框取焦。
                val searchFocus = remember { FocusRequester() }
                // Inside this branch the key is always true, so the effect runs once each time the
                // bar enters composition.
                LaunchedEffect(readFlag(searchVisible)) { requestFocusAfterFrame(searchFocus) }
                Column(Modifier.fillMaxWidth().background(chromeColor)) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .height(searchBarHeight)
                            .padding(start = 16.dp, end = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Every keystroke goes through onFindQueryChange. It receives the body and the
                        // focus and caret targets, and refreshes the match list and index.
                        androidx.compose.foundation.text.BasicTextField(
                            value = readFindQuery(searchText),
                            onValueChange = { onFindQueryChange(searchText, paras, matches, matchIndex, pendingFocus, pendingCursor, it) },
                            modifier = Modifier
                                .weight(1f)
                                .focusRequester(searchFocus),
                            singleLine = true,
                            textStyle = androidx.compose.ui.text.TextStyle(fontSize = 13.5.sp, color = EditorInk),
                            cursorBrush = androidx.compose.ui.graphics.SolidColor(Accent),
                            decorationBox = { field -> FindFieldDecoration(searchText, field) },
                        )
                        // matchError is true only for a non-blank query with no hits. A
                        // whitespace-only query counts as blank and shows no message.
                        val matchError = readMatches(matches).isEmpty() && readFindQuery(searchText).isNotBlank()
                        // The branches are checked in order. For example, index 0 with three
                        // matches shows "1/3", and a blank query shows nothing.
                        Text(
                            when {
                                matchError -> "没找到"
                                readFindQuery(searchText).isBlank() -> ""
                                else -> "${readMatchIndex(matchIndex) + 1}/${readMatches(matches).size}"
                            },
                            fontSize = 12.sp, color = if (matchError) EditorInkSoft else EditorInkFaint,
                            style = androidx.compose.ui.text.TextStyle(fontFeatureSettings = "tnum"),
                        )
                        androidx.compose.foundation.layout.Spacer(Modifier.width(8.dp))
                        // The previous and next arrows stay visible at all times, but they are
                        // faded and not clickable while the match list is empty.
                        Text(
                            "‹", fontSize = 17.sp, color = if (readMatches(matches).isEmpty()) EditorInkFaint.copy(alpha = 0.35f) else EditorInkSoft,
                            modifier = Modifier
                                .clip(RoundedCornerShape(7.dp))
                                .clickable(enabled = readMatches(matches).isNotEmpty()) { findPrevious(matches, matchIndex, paras, pendingFocus, pendingCursor) }
                                .padding(horizontal = 9.dp, vertical = 4.dp),
                        )
                        Text(
                            "›", fontSize = 17.sp, color = if (readMatches(matches).isEmpty()) EditorInkFaint.copy(alpha = 0.35f) else EditorInkSoft,
                            modifier = Modifier
                                .clip(RoundedCornerShape(7.dp))
                                .clickable(enabled = readMatches(matches).isNotEmpty()) { findNext(matches, matchIndex, paras, pendingFocus, pendingCursor) }
                                .padding(horizontal = 9.dp, vertical = 4.dp),
                        )
                        // Closing passes in focusedIndex and pendingFocus along with the search
                        // state, so the close handler can steer focus back to the text.
                        Text(
                            "×", fontSize = 15.sp, color = EditorInkSoft,
                            modifier = Modifier
                                .clip(RoundedCornerShape(7.dp))
                                .clickable { closeFind(searchVisible, searchText, matches, focusedIndex, pendingFocus) }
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
                        // This field only records the replacement string; nothing is replaced
                        // until the button below is pressed.
                        androidx.compose.foundation.text.BasicTextField(
                            value = readReplaceText(replaceText),
                            onValueChange = { onReplacementChange(replaceText, it) },
                            modifier = Modifier.weight(1f),
                            singleLine = true,
                            textStyle = androidx.compose.ui.text.TextStyle(fontSize = 13.5.sp, color = EditorInk),
                            cursorBrush = androidx.compose.ui.graphics.SolidColor(Accent),
                            decorationBox = { field -> ReplaceFieldDecoration(replaceText, field) },
                        )
                        // With no matches the clickable modifier is left out entirely, not just
                        // disabled, so the button gives no press feedback.
                        Text(
                            "全部替换", fontSize = 12.5.sp,
                            color = if (readMatches(matches).isEmpty()) EditorInkFaint.copy(alpha = 0.35f) else Accent,
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .then(
                                    if (readMatches(matches).isEmpty()) Modifier
                                    else Modifier.clickable { replaceAllMatches(undoStack, showToast, searchText, matches, paras, focusedIndex, replaceText, onParagraphsChange, matchIndex, pendingFocus, pendingCursor) }
                                )
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                        )
                    }
                    // The drawer is not offset by this bar's height, so when the bar is open the
                    // drawer opens over it.
                    Box(Modifier.fillMaxWidth().height(1.dp).background(dividerColor))
                }
            }

            // 正文区：有边框时纸在区内留边距。
            val pageShape = RoundedCornerShape(14.dp)
            // 深色主题或深色纸时不画投影，改画细描边。
            val dark = LocalLeziColors.current.isDark
            // EditorPaper here is a fixed theme colour, so the luminance test changes only with
            // that colour. A dark theme alone is also enough to switch off the shadow.
            val pageIsDark = dark || EditorPaper.luminance() < 0.42f
            // Margins from prefs apply only in framed mode; unframed, the page fills the area edge
            // to edge.
            val pageSide = if (framed) prefs.margin.sides.dp else 0.dp
            val pageTop = if (framed) prefs.margin.top.dp else 0.dp
            // Behind a framed page, the margin area shows paperColor. With image paper or no frame
            // it stays transparent so the backdrop shows through.
            Box(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(
                        if (framed && prefs.editorPaper != com.daltedex.novel.data.EditorPaper.IMAGE) paperColor else Color.Transparent,
                    ),
            ) {
                // Shadow comes before clip so it is cast outside the rounded page. clip = false
                // keeps the shadow itself from clipping the content.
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
                            .background(EditorPaper.copy(alpha = paperAlpha))
                            .then(if (pageIsDark) Modifier.border(1.dp, if (dark) Color.White.copy(alpha = 0.07f) else Color.White.copy(alpha = 0.55f), pageShape) else Modifier)
                        else Modifier.background(EditorPaper.copy(alpha = paperAlpha))),
                ) {
                    // BoxWithConstraints gives writeScreenBoxContent its own scope as receiver.
                    BoxWithConstraints(Modifier.fillMaxSize()) {
                        // framed becomes the compact padding flag, and paperAlpha sets both the
                        // page tint and the strength of the bottom fade.
                        writeScreenBoxContent(
                            prefs = readingPrefs,
                            caretLine = caretLine,
                            paraMap = paraTops,
                            scrollState = scrollState,
                            compact = framed,
                            bottomFade = paperAlpha,
                            chapterBadge = pageTitle,
                            chapterTitle = copiedText,
                            paragraphs = paras,
                            focusRequesters = requesters,
                            pendingCaret = requestCursor,
                            focusedIdx = focusedIndex,
                            undoStack = undoStack,
                            commitChanges = onParagraphsChange,
                            focusTarget = pendingFocus,
                            focusCaret = pendingCursor,
                            caretSeq = lineIndex,
                        )
                    }
                }
            }
        }
        // 悬浮操作钮：撤销、重做、目录（可编辑且非沉浸时）、工具。
        val editActions = listOfNotNull(
            OrbAction("undo", "撤销") {
                // The orb and the tools panel call undo and redo with the same arguments, so both
                // paths restore the list and focus the same way.
                undo(undoStack, showToast, paras, focusedIndex, onParagraphsChange, pendingFocus, pendingCursor)
            },
            OrbAction("redo", "重做") {
                // Redo mirrors undo and writes back through the same paras, focus and caret
                // states.
                redo(undoStack, showToast, paras, focusedIndex, onParagraphsChange, pendingFocus, pendingCursor)
            },
            if (editable && !immersive) OrbAction("list", "目录", onListClick) else null,
            OrbAction("slider", "工具") {
                // Opens the drawer through the same animation and drag state that the drag gesture
                // uses.
                openSlider(scope, toolsAnimation, dragPull, toolsExpanded)
            },
        )
        // When editing is off, the orb gets null instead of onToolsClick. listOfNotNull above has
        // already dropped the list action when editing is off or the screen is immersive, leaving
        // three actions.
        EditorOrb(
            editActions, if (editable) onToolsClick else null, onOrbToggle,
            Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 16.dp, bottom = 14.dp),
        )
        // 工具面板：随拖动进度展开，顶栏下方铺一层遮罩。
        if (dragProgress > 0f) {
            // DrawerTop is 52 + 1 + 12 = 65dp. Outside immersive mode the top safe inset is added,
            // because the bar itself sits inside safeContentPadding.
            val drawerTop = if (!immersive) DrawerTop + WindowInsets.safeContent.asPaddingValues().calculateTopPadding() else DrawerTop
            // The scrim darkens in step with the drag. At a progress of 0.5 its alpha is 0.13, and
            // at full open it is 0.26. Unlike the bar and panel, this call leaves out the final
            // false argument.
            Box(
                Modifier
                    .fillMaxSize()
                    .padding(top = drawerTop)
                    .background(Scrim.copy(alpha = 0.26f * dragProgress))
                    .then(
                        toolsGesture(
                            toolsTag,
                            scope,
                            dragThreshold,
                            feedback,
                            toolsAnimation,
                            dragPull,
                            toolsExpanded,
                        )
                    ),
            )
            // The panel grows from its top edge. At a progress of 0.5 it is 90dp of the 180dp, and
            // clipToBounds cuts off the content that does not fit yet.
            Box(
                Modifier
                    .align(Alignment.TopStart)
                    .offset(y = drawerTop)
                    .fillMaxWidth()
                    .height(ToolsPanelHeight * dragProgress)
                    // 展开过程中面板内容按当前高度裁切。
                    .clipToBounds()
                    .then(
                        toolsGesture(
                            toolsTag, scope, dragThreshold, feedback,
                            toolsAnimation, dragPull, toolsExpanded,
                            false,
                        )
                    ),
            ) {
                // The handlers are passed by position; the last two run the same undo and redo as
                // the orb.
                ToolsPanel(
                    { showPanel(toolsVisible) },
                    { copyParagraphs(showToast, clipboard, copiedText, paras) },
                    { showPanel(panelAnimating) },
                    { closeToolsPanel(scope, toolsAnimation, dragPull, toolsExpanded, searchVisible) },
                    { undo(undoStack, showToast, paras, focusedIndex, onParagraphsChange, pendingFocus, pendingCursor) },
                    { redo(undoStack, showToast, paras, focusedIndex, onParagraphsChange, pendingFocus, pendingCursor) },
                )
            }
        }
    }
}

// Content of the editor's box: the scrolling column of paragraph fields, the cursor and
// focus wiring for each paragraph, and the bottom fade.
@Composable
internal fun BoxWithConstraintsScope.writeScreenBoxContent(
    prefs: ReadingPrefs,
    caretLine: MutableState<Triple<Int, Float, Int>>,
    paraMap: MutableMap<Int, Float>,
    scrollState: ScrollState,
    compact: Boolean,
    bottomFade: Float,
    chapterBadge: String?,
    chapterTitle: String,
    paragraphs: MutableState<List<String>>,
    focusRequesters: MutableMap<Int, FocusRequester>,
    pendingCaret: MutableState<CursorSignal>,
    focusedIdx: MutableState<Int?>,
    undoStack: UndoStack,
    commitChanges: (List<String>) -> Unit,
    focusTarget: MutableState<Int?>,
    focusCaret: MutableState<Triple<Int, Int, Int>?>,
    caretSeq: MutableIntState,
) {
    // Blank runway below the last line, proportional to the window height.
    val runway = (maxHeight * 0.28f).coerceIn(96.dp, 220.dp)
    // Converted once per composition so the typewriter effect can compare pixel positions without
    // needing a density scope.
    val maxHeightPx = with(LocalDensity.current) { maxHeight.toPx() }

    // Typewriter mode: keep the caret line of the active paragraph centred in the viewport.
    LaunchedEffect(prefs.typewriter, caretLine.value) {
        // Each change to caretLine restarts this effect, so a newer caret report cancels a scroll
        // that is still animating.
        if (!prefs.typewriter) return@LaunchedEffect
        // The third element, a sequence number, is ignored here. Its job is to make each report a
        // new value, so that an identical index and y still restart the effect.
        val (index, lineY, _) = caretLine.value
        // A paragraph that has not been laid out yet has no recorded top, and the scroll is
        // skipped.
        val top = paraMap[index] ?: return@LaunchedEffect
        // For example, a top of 1200, a lineY of 48 and a viewport of 800px give 1200 + 48 - 400 =
        // 848. That places the caret line at mid-height.
        val target = top + lineY - maxHeightPx / 2f
        // Lines near the start give a negative target, which is clamped to 0.
        scrollState.animateScrollTo(target.roundToInt().coerceAtLeast(0))
    }

    // The bottom padding is 116dp plus the runway. For example, a 600dp window gives a runway of
    // 168dp, so the last line can scroll up to the middle of the screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(
                start = if (compact) 20.dp else 24.dp,
                top = if (compact) 22.dp else 26.dp,
                end = if (compact) 20.dp else 24.dp,
                bottom = 116.dp + runway,
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The badge and its spacer appear only for a non-null title; an empty string still renders
        // an empty line.
        if (chapterBadge != null) {
            Text(
                chapterBadge,
                color = EditorInkFaint,
                fontSize = 11.sp,
                letterSpacing = 0.3.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Spacer(Modifier.height(8.dp))
        }
        // chapterTitle is filled from copiedText by the caller, so the heading shows whatever that
        // string holds.
        Text(chapterTitle, style = bodyHeadingStyle())
        Spacer(Modifier.height(14.dp))
        // A short accent rule between the heading and the body text.
        Box(
            Modifier
                .width(30.dp)
                .height(2.dp)
                .clip(RoundedCornerShape(1.dp))
                .background(Accent.copy(alpha = 0.55f))
        )
        Spacer(Modifier.height(18.dp))
        // The check is against blank, not empty, and all() is true for an empty list. Placeholder
        // display also needs an empty first field, as ParagraphDecoration shows.
        val empty = paragraphs.value.all { it.isBlank() }
        // The loop is keyed by index, so remembered state belongs to a position, not to a text.
        // After a split or merge, the field at index i keeps its FocusRequester and
        // TextFieldValue, and ParagraphField resyncs the text.
        paragraphs.value.forEachIndexed { i, paragraph ->
            key(i) {
                val focusRequester = remember { FocusRequester() }
                // The map is rewritten on every composition so callers can focus paragraph i by
                // its index.
                focusRequesters[i] = focusRequester
                // The recorded y is relative to the parent Column, and typewriter mode adds the
                // caret line offset to it.
                Box(
                    modifier = Modifier.onGloballyPositioned { coords ->
                        paraMap[i] = coords.positionInParent().y
                    },
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Dimming needs focus mode and a different paragraph focused. When nothing is
                    // focused, every paragraph stays fully opaque.
                    val focused = focusedIdx.value
                    // Only the paragraph named by the cursor signal gets a pending caret; all
                    // others get null, so their effects do not restart.
                    ParagraphField(
                        initialText = paragraph,
                        emptyChapter = empty && i == 0,
                        focusRequester = focusRequester,
                        pendingCaret = pendingCaret.value.takeIf { it.index == i }
                            ?.let { Triple(it.start, it.end, it.seq) },
                        isDimmed = prefs.focusMode && focused != null && focused != i,
                        onFocus = { hasFocus ->
                            if (hasFocus) focusedIdx.value = i
                            else if (focusedIdx.value == i) focusedIdx.value = null
                        },
                        onCommit = { text ->
                            undoStack.snapshot(paragraphs.value, focusedIdx.value ?: i, System.currentTimeMillis())
                            val next = paragraphs.value.toMutableList()
                            next[i] = text
                            paragraphs.value = next
                            focusedIdx.value = i
                            commitChanges(next)
                        },
                        onSplit = { before, after ->
                            undoStack.snapshotNow(paragraphs.value, i)
                            val next = paragraphs.value.toMutableList()
                            next[i] = before
                            next.add(i + 1, after)
                            paragraphs.value = next
                            commitChanges(next)
                            focusedIdx.value = i + 1
                            // Move the caret to the start of the new paragraph.
                            focusTarget.value = i + 1
                            focusCaret.value = Triple(i + 1, 0, 0)
                        },
                        onMergeUp = {
                            val list = paragraphs.value
                            if (i > 0 && i < list.size) {
                                // The snapshot is taken from the list before the merge, so undo
                                // restores both paragraphs. The i > 0 guard makes Backspace at the
                                // start of the first paragraph do nothing.
                                undoStack.snapshotNow(list, i)
                                val previous = list[i - 1]
                                val next = list.toMutableList()
                                next.removeAt(i)
                                // For example, "abc" followed by "de" becomes "abcde" at i - 1,
                                // and the list shrinks by one.
                                next[i - 1] = previous + list[i]
                                paragraphs.value = next
                                commitChanges(next)
                                focusedIdx.value = i - 1
                                // Caret lands at the join point of the merged paragraph.
                                focusTarget.value = i - 1
                                // The caret sits at the old length of the previous paragraph; in
                                // the example above that is offset 3, between "c" and "d".
                                focusCaret.value = Triple(i - 1, previous.length, previous.length)
                            }
                        },
                        onCaretLine = { y ->
                            caretSeq.intValue += 1
                            caretLine.value = Triple(i, y, caretSeq.intValue)
                        },
                    )
                }
                // Breathing room between paragraphs
                Spacer(Modifier.height(20.dp))
            }
        }
    }

    // Fades the bottom of the viewport into the page paper.
    Box(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .height(56.dp)
            .background(
                Brush.verticalGradient(
                    0f to EditorPaper.copy(alpha = 0f),
                    1f to EditorPaper.copy(alpha = bottomFade),
                ),
            ),
    )
}

/**
 * The 32sp first-line indent is shared by the body text and the placeholder, so both start at the
 * same column.
 */
private val FirstLineIndent = TextIndent(firstLine = 32.sp)

// Applies an edit to a paragraph field; a typed line break splits the paragraph in two.
private fun onFieldValueChange(
    prevSame: IntArray,
    onTextChange: (String) -> Unit,
    haptic: HapticFeedback,
    onSplit: (String, String) -> Unit,
    fieldValue: MutableState<TextFieldValue>,
    lastLineCount: MutableIntState,
    newValue: TextFieldValue
) {
    // prevSame[0] holds the text length after the last real text change; it starts at -1.
    val beforeLen = fieldValue.value.text.length
    // Before any text change has been seen, the current field length is used as the baseline.
    val prevLen = if (prevSame[0] >= 0) prevSame[0] else beforeLen
    val sameText = newValue.text == fieldValue.value.text
    // Changes that only move the cursor or selection keep the same text. They update the field
    // without committing or splitting anything.
    when {
        sameText -> fieldValue.value = newValue
        else -> {
            // The baseline is stored before branching, so the next edit compares against this
            // length even when it splits.
            prevSame[0] = newValue.text.length
            fieldValue.value = newValue
            // Only the first line break counts. Pasting "a\nb\nc" splits into "a" and "b\nc", and
            // the second part carries its own line break into the new paragraph.
            val idx = newValue.text.indexOf('\n')
            // With no line break present, the edit is a plain change and goes straight to
            // onCommit.
            if (idx < 0) {
                // One character longer than the last edit counts as a typed character
                if (newValue.text.length == prevLen + 1) lastLineCount.intValue += 1
                onTextChange(newValue.text)
            } else {
                // A line break gives a haptic tick before the list changes.
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                // For example, "hello\nworld" splits at index 5 into "hello" and "world". The
                // field briefly holds the line break until the shorter list text resyncs it.
                onSplit(newValue.text.substring(0, idx), newValue.text.substring(idx + 1))
            }
        }
    }
}

/**
 * onFocusChanged can fire while focus stays the same, and this guard passes on only real gains and
 * losses.
 */
private fun onFocusUpdate(focused: MutableState<Boolean>, onFocused: (Boolean) -> Unit, state: FocusState) {
    if (state.isFocused != focused.value) {
        focused.value = state.isFocused
        onFocused(state.isFocused)
    }
}

// Reports the cursor's top edge once it has moved by at least 4px.
private fun onCursorLayout(
    onCursorTop: (Float) -> Unit,
    fieldValue: MutableState<TextFieldValue>,
    cursorTop: MutableFloatState,
    layout: TextLayoutResult
) {
    // The selection end is clamped to the laid-out text, because the layout can lag behind a field
    // value that was just replaced.
    val top = layout.getCursorRect(fieldValue.value.selection.end.coerceIn(0, layout.layoutInput.text.length)).top
    // The -1 start value forces the first layout to report. After that, a move from 40 to 42 is
    // ignored, while a move to 88 is reported.
    if (cursorTop.floatValue < 0f || abs(top - cursorTop.floatValue) >= 4f) {
        cursorTop.floatValue = top
        // Each report becomes a new caretLine value in the host, so reporting too often would
        // restart the typewriter scroll.
        onCursorTop(top)
    }
}

// Pulsing gradient behind a highlighted paragraph, with a vertical progress bar at its left edge.
private fun Modifier.drawHighlight(
    highlight: State<Float>,
    pulse: Animatable<Float, *>,
    color: Color,
    progress: State<Float>
): Modifier = drawBehind {
    // At a strength near zero nothing is drawn, so the modifier costs nothing while the highlight
    // is off.
    val strength = highlight.value
    if (strength <= 0.001f) return@drawBehind
    // With strength 1, alpha runs from 0.05 when the pulse is 0 up to 0.11 when the pulse is 1.
    // The gradient fades to 16% of that at the right edge.
    val alpha = strength * (pulse.value * 0.06f + 0.05f)
    val brush = Brush.horizontalGradient(listOf(color.copy(alpha = alpha), color.copy(alpha = alpha * 0.16f)), startX = 0f, endX = size.width)
    drawRoundRect(brush = brush, topLeft = Offset.Zero, size = size, cornerRadius = CornerRadius(6.dp.toPx()))
    // Progress is clamped to 0..1, and the bar is centred vertically. For example, a height of 100
    // at a progress of 0.5 draws a 50-tall bar starting at y 25.
    val drawHeight = size.height * progress.value.coerceIn(0f, 1f)
    if (drawHeight > 1f) {
        drawRoundRect(color = color.copy(alpha = strength * 0.45f), topLeft = Offset(0f, (size.height - drawHeight) / 2f), size = Size(2.dp.toPx(), drawHeight), cornerRadius = CornerRadius(1.dp.toPx()))
    }
}

/**
 * The placeholder is drawn under the inner field in the same Box, so the caret appears over it.
 */
@Composable
private fun ParagraphDecoration(showPlaceholder: Boolean, style: TextStyle, inner: @Composable () -> Unit) {
    Box {
        // The placeholder uses the field's style with the same first-line indent, so it lines up
        // with where typed text will start.
        if (showPlaceholder) Text("\u70b9\u8fd9\u91cc\u5f00\u59cb\u5199\u2026", color = InkFaint, style = style.copy(textIndent = FirstLineIndent))
        inner()
    }
}

/**
 * 一段正文的输入框。改字即 [onCommit]；敲回车在光标处拆成两段（[onSplit]）；
 * 段首退格并入上一段（[onMergeUp]）；光标行位置经 [onCaretLine] 报给宿主。
 */
@Composable
fun ParagraphField(
    initialText: String,
    emptyChapter: Boolean,
    focusRequester: FocusRequester,
    pendingCaret: Triple<Int, Int, Int>?,
    isDimmed: Boolean,
    onFocus: (Boolean) -> Unit,
    onCommit: (String) -> Unit,
    onSplit: (String, String) -> Unit,
    onMergeUp: () -> Unit,
    onCaretLine: (Float) -> Unit,
) {
    // The state is remembered per key, so it outlives changes to initialText; the check below
    // keeps it in step.
    val fieldValue = remember { mutableStateOf(TextFieldValue(initialText)) }
    // The list may change the text from outside (undo, merge); keep the field in step.
    if (fieldValue.value.text != initialText) fieldValue.value = TextFieldValue(initialText, TextRange(initialText.length))
    // A plain IntArray is used so the change handler can update the baseline without causing
    // recomposition.
    val prevSame = remember { intArrayOf(-1) }
    val lastLineCount = remember { mutableIntStateOf(0) }
    val focused = remember { mutableStateOf(false) }
    // A value of -1 means no cursor top has been reported yet.
    val cursorTop = remember { mutableFloatStateOf(-1f) }
    val haptic = LocalHapticFeedback.current
    val style = bodyTextStyle().copy(textIndent = FirstLineIndent)
    // Keyed on the whole triple, so a new sequence number re-applies the same start and end again.
    // Both ends are clamped, so a stale offset past the text lands at its end.
    LaunchedEffect(pendingCaret) {
        if (pendingCaret != null) {
            val len = fieldValue.value.text.length
            fieldValue.value = fieldValue.value.copy(selection = TextRange(pendingCaret.first.coerceIn(0, len), pendingCaret.second.coerceIn(0, len)))
            // The selection is set before focus is requested, so the field gains focus with the
            // caret already in place.
            focusRequester.requestFocus()
        }
    }
    // Each text change is routed through onFieldValueChange, which decides between commit and
    // split. The list update then flows back in as a new initialText.
    BasicTextField(
        value = fieldValue.value,
        onValueChange = { onFieldValueChange(prevSame, onCommit, haptic, onSplit, fieldValue, lastLineCount, it) },
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (isDimmed) 0.35f else 1f)
            .focusRequester(focusRequester)
            .onFocusChanged { onFocusUpdate(focused, onFocus, it) }
            .onPreviewKeyEvent {
                // The selection is read from the field state, not from the key event, so it
                // reflects the most recent edit.
                val sel = fieldValue.value.selection
                // Only a collapsed caret at offset 0 triggers a merge. Backspace with a selection,
                // or anywhere else, reaches the field as usual.
                if (it.type == KeyEventType.KeyDown && it.key == Key.Backspace && sel.collapsed && sel.start == 0) {
                    // Returning true consumes the key, so the field never sees this Backspace.
                    // That stays true even on the first paragraph, where onMergeUp makes no
                    // change.
                    onMergeUp(); true
                } else false
            },
        textStyle = style,
        cursorBrush = SolidColor(Accent),
        onTextLayout = { onCursorLayout(onCaretLine, fieldValue, cursorTop, it) },
        decorationBox = { inner -> ParagraphDecoration(emptyChapter && fieldValue.value.text.isEmpty(), style, inner) },
    )
}
