/*
 * Provides Compose pieces that settings pages stack in a column. A CardBlock holds rows such as
 * SetRow and SettingLine, and each row draws its own bottom divider unless it is passed last =
 * true. FoldGroup shows a tappable header and places its content in a CardBlock only while open,
 * and it keeps the open flag across recreation. The chips, dots and swatches keep no selection
 * state: they draw the flag or index the caller passes and report taps through callbacks.
 * InkAndSurfaceLines joins these pieces, turning each chip tap into a copied AppearancePrefs for
 * onChange.
 */
package com.daltedex.novel.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.data.AppearancePrefs
import com.daltedex.novel.data.InkPick
import com.daltedex.novel.data.SurfacePick
import com.daltedex.novel.ui.theme.Accent
import com.daltedex.novel.ui.theme.controlSurface
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.InkFaint
import com.daltedex.novel.ui.theme.InkSoft
import com.daltedex.novel.ui.theme.Line
import com.daltedex.novel.ui.theme.OnAccent
import com.daltedex.novel.ui.theme.PaperCard
import com.daltedex.novel.ui.theme.PaperSink

/**
 * The 22dp top and 8dp bottom padding, 11sp size and 0.8sp letter spacing match FoldGroup's
 * header, so plain and foldable sections line up; callers can pass a smaller top.
 */
@Composable
internal fun GroupTitle(text: String, top: Dp = 22.dp) {
  Text(
    text,
    modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = top, end = 16.dp, bottom = 8.dp),
    color = InkFaint,
    fontSize = 11.sp,
    letterSpacing = 0.8.sp,
  )
}

/**
 * There is no bottom padding, so the space below the note comes from whatever follows it.
 */
@Composable
internal fun CardNote(text: String) {
  Text(
    text,
    modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 16.dp),
    color = InkFaint,
    fontSize = 11.sp,
    lineHeight = 17.sp,
  )
}

/**
 * The 16dp horizontal padding comes before controlSurface, so the margin sits outside the rounded
 * card surface rather than inside it.
 */
@Composable
internal fun CardBlock(
  modifier: Modifier = Modifier,
  content: @Composable ColumnScope.() -> Unit,
) {
  Column(
    modifier
      .fillMaxWidth()
      .padding(horizontal = 16.dp)
      .controlSurface(RoundedCornerShape(10.dp), PaperCard),
    content = content,
  )
}

/**
 * The 16dp side padding matches the start inset of the rows, so free-form content lines up with
 * SetRow and SettingLine labels.
 */
@Composable
internal fun CardPad(
  top: Dp = 14.dp,
  bottom: Dp = 14.dp,
  content: @Composable ColumnScope.() -> Unit,
) {
  Column(
    Modifier.fillMaxWidth().padding(start = 16.dp, top = top, end = 16.dp, bottom = bottom),
    content = content,
  )
}

/**
 * The start padding is applied before height and background, so the 1dp line starts after the
 * inset and runs to the right edge.
 */
@Composable
internal fun CardDivider(inset: Dp = 16.dp) {
  Box(
    Modifier
      .fillMaxWidth()
      .padding(start = inset)
      .height(1.dp)
      .background(Line),
  )
}

@Composable
internal fun SetRow(
  label: String,
  value: String,
  last: Boolean = false,
  icon: String? = null,
  showChev: Boolean = true,
  valueAccent: Boolean = false,
  onClick: () -> Unit,
) {
  // Drop a trailing chevron that may already be part of the value text.
  val cleanValue = value.trim().removeSuffix("›").trim()
  // The divider sits in the same column under the row, so each row owns the line beneath it.
  Column(Modifier.fillMaxWidth()) {
    // pressDim comes before heightIn and padding, so the tap area covers the full row of at least
    // 52dp, including its padding.
    Row(
      Modifier
        .fillMaxWidth()
        .pressDim(onClick = onClick)
        .heightIn(min = 52.dp)
        .padding(start = 16.dp, top = 0.dp, end = 14.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      if (icon != null) {
        LeziIcon(icon, size = 19.dp, tint = InkSoft, stroke = 1.6f)
        Spacer(Modifier.width(13.dp))
      }
      // With weight(1f) the label is measured after the value and chevron, so a long label is cut
      // with an ellipsis while the value keeps up to its 168dp cap.
      Text(
        label,
        modifier = Modifier.weight(1f),
        color = Ink,
        fontSize = 14.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
      )
      // A value that is blank or only a chevron, such as " › ", trims to "", so neither the spacer
      // nor the value text is shown.
      if (cleanValue.isNotEmpty()) {
        Spacer(Modifier.width(10.dp))
        Text(
          cleanValue,
          modifier = Modifier.widthIn(max = 168.dp),
          color = if (valueAccent) Accent else InkFaint,
          fontSize = 12.5.sp,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
        )
      }
      if (showChev) {
        Spacer(Modifier.width(4.dp))
        LeziIcon("chev", size = 13.dp, tint = InkFaint)
      }
    }
    // Rows with an icon start the divider at 49dp, about where the label begins (16dp padding +
    // 19dp icon + 13dp gap = 48dp); rows without one use the 16dp start padding.
    if (!last) CardDivider(inset = if (icon != null) 49.dp else 16.dp)
  }
}

@Composable
internal fun SettingLine(
  title: String,
  last: Boolean = false,
  content: @Composable RowScope.() -> Unit,
) {
  Column(Modifier.fillMaxWidth()) {
    Row(
      Modifier
        .fillMaxWidth()
        .heightIn(min = 52.dp)
        .padding(horizontal = 16.dp, vertical = 10.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Text(title, color = Ink, fontSize = 14.sp)
      // The weighted spacer pushes the controls to the right edge; the fixed 12dp spacer after it
      // keeps a gap even when the title fills the row.
      Spacer(Modifier.weight(1f))
      Spacer(Modifier.width(12.dp))
      Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
      )
    }
    if (!last) CardDivider()
  }
}

@Composable
internal fun FoldGroup(
  title: String,
  summary: String,
  defaultOpen: Boolean = false,
  content: @Composable () -> Unit,
) {
  // rememberSaveable keeps the open flag across recreation, so defaultOpen only sets the first
  // value and later changes to it are ignored.
  var open by rememberSaveable { mutableStateOf(defaultOpen) }
  // animateContentSize runs a 220ms size change when the card is added or removed below the
  // header.
  Column(
    Modifier.fillMaxWidth().animateContentSize(animationSpec = tween(220, easing = Motion.Standard)),
  ) {
    Row(
      Modifier
        .fillMaxWidth()
        .pressDim(onClick = { open = !open })
        .padding(start = 16.dp, top = 22.dp, end = 16.dp, bottom = 8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Text(title, color = InkFaint, fontSize = 11.sp, letterSpacing = 0.8.sp)
      Spacer(Modifier.width(5.dp))
      // The chevron turns 90 degrees while the group is open.
      LeziIcon("chev", size = 12.dp, tint = InkFaint, rotate = if (open) 90f else 0f)
      Spacer(Modifier.weight(1f))
      // The summary appears only while collapsed, capped at 168dp and cut to one line.
      if (!open) {
        Text(
          summary,
          modifier = Modifier.widthIn(max = 168.dp),
          color = InkFaint,
          fontSize = 11.sp,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
        )
      }
    }
    // The content is composed only while open, so any plain remembered state inside it is dropped
    // each time the group closes.
    if (open) CardBlock(content = { content() })
  }
}

@Composable
internal fun ChoiceChip(label: String, on: Boolean, onClick: () -> Unit) {
  val shape = RoundedCornerShape(6.dp)
  // When on, the Accent background is clipped to the 6dp shape. The padding comes after clickable,
  // so the whole chip, padding included, takes taps.
  Text(
    label,
    modifier = Modifier
      .then(if (on) Modifier.clip(shape).background(Accent) else Modifier.controlSurface(shape, PaperSink))
      .clickable(onClick = onClick)
      .padding(horizontal = 11.dp, vertical = 6.dp),
    color = if (on) OnAccent else InkSoft,
    fontSize = 12.sp,
    fontWeight = if (on) FontWeight.Medium else FontWeight.Normal,
    maxLines = 1,
  )
}

@Composable
internal fun GlassChip(label: String, on: Boolean, locked: Boolean, onClick: () -> Unit) {
  val shape = RoundedCornerShape(6.dp)
  // Locked chips stay clickable, so the tap still reaches onClick and the caller decides what
  // happens. The end padding drops to 8dp to balance the tag icon.
  Row(
    Modifier
      .then(if (on) Modifier.clip(shape).background(Accent) else Modifier.controlSurface(shape, PaperSink))
      .clickable(onClick = onClick)
      .padding(start = 11.dp, end = if (locked) 8.dp else 11.dp, top = 6.dp, bottom = 6.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(
      label,
      color = when {
        on -> OnAccent
        locked -> InkFaint.copy(alpha = 0.65f)
        else -> InkSoft
      },
      fontSize = 12.sp,
      fontWeight = if (on) FontWeight.Medium else FontWeight.Normal,
      maxLines = 1,
    )
    if (locked) {
      Spacer(Modifier.width(4.dp))
      LeziIcon("tag", size = 11.dp, tint = InkFaint.copy(alpha = 0.65f), stroke = 1.6f)
    }
  }
}

@Composable
internal fun ChoiceRow(content: @Composable RowScope.() -> Unit) {
  // Chips wrap onto new lines when the width runs out, with 6dp between items and between lines.
  FlowRow(
    horizontalArrangement = Arrangement.spacedBy(6.dp),
    verticalArrangement = Arrangement.spacedBy(6.dp),
  ) {
    content()
  }
}

@Composable
internal fun ColorDots(
  colors: List<Pair<String, Color>>,
  selected: Int,
  onPick: (Int) -> Unit,
) {
  Row(
    horizontalArrangement = Arrangement.spacedBy(10.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The name half of each pair is not used here. selected is compared by index, so a value
    // outside the list, such as -1, leaves every dot without a check.
    colors.forEachIndexed { index, (_, color) ->
      val on = index == selected
      // The selected dot gets a 2dp Ink border and a check mark; the others get a 1dp Line border.
      // Taps report the dot's index, not its color.
      Box(
        Modifier
          .size(26.dp)
          .clip(CircleShape)
          .background(color)
          .border(
            if (on) 2.dp else 1.dp,
            if (on) Ink else Line,
            CircleShape,
          )
          .clickable { onPick(index) },
        contentAlignment = Alignment.Center,
      ) {
        if (on) LeziIcon("check", size = 13.dp, tint = OnAccent, stroke = 2.2f)
      }
    }
  }
}

@Composable
internal fun PaperSwatch(
  bg: Color,
  fg: Color,
  label: String,
  on: Boolean,
  onClick: () -> Unit,
) {
  // Each swatch is 62dp wide and previews a background and text color pair. The selected one is
  // marked with a 2dp Accent border.
  Column(
    Modifier
      .width(62.dp)
      .clip(RoundedCornerShape(8.dp))
      .background(bg)
      .border(
        if (on) 2.dp else 1.dp,
        if (on) Accent else Line,
        RoundedCornerShape(8.dp),
      )
      .clickable(onClick = onClick)
      .padding(horizontal = 5.dp, vertical = 7.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Text("字", color = fg, fontSize = 15.sp)
    Spacer(Modifier.height(3.dp))
    Text(label, color = fg, fontSize = 9.5.sp)
  }
}

/** 设置类页面的顶栏：返回 + 小标题。 */
@Composable
internal fun SettingsTopBar(onBack: () -> Unit, title: String) {
  Row(
    Modifier
      .fillMaxWidth()
      .height(48.dp)
      .padding(horizontal = 4.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    IconButton(onClick = onBack) { LeziIcon(Ic.back, size = 22.dp, tint = Ink) }
    // The title takes the remaining width with weight, so long titles end in an ellipsis instead
    // of pushing the back button aside.
    Text(title, Modifier.weight(1f), color = InkSoft, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
  }
}

/** 字色与材质两行，设置页和 Aa 面板共用；玻璃材质只给初创会员，没资格时只提示一句。 */
@Composable
internal fun InkAndSurfaceLines(
    appearance: AppearancePrefs,
    canUseGlass: Boolean,
    onChange: (AppearancePrefs) -> Unit,
    onNotify: (String) -> Unit,
) {
    SettingLine("字色") {
        // One chip per enum entry; a chip shows as selected when it equals the current ink, and a
        // tap sends a copy with only ink changed.
        InkPick.entries.forEach { k ->
            ChoiceChip(k.label, appearance.ink == k) { onChange(appearance.copy(ink = k)) }
        }
    }
    SettingLine("材质") {
        SurfacePick.entries.forEach { s ->
            if (s == SurfacePick.GLASS) {
                GlassChip(s.label, appearance.surface == s, locked = !canUseGlass) {
                    // Without eligibility, onChange is not called, so the prefs stay as they are,
                    // and the notice text goes to onNotify instead.
                    if (canUseGlass) onChange(appearance.copy(surface = s))
                    else onNotify("玻璃材质只给初创会员 —— 登录后领取初创编号就能用")
                }
            } else {
                // The other surfaces always apply on tap by copying the prefs with the new
                // surface.
                ChoiceChip(s.label, appearance.surface == s) { onChange(appearance.copy(surface = s)) }
            }
        }
    }
}
