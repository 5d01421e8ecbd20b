/*
 * Draws one agent row in a management list, with Compose layouts. The ready flag sets the name
 * color and the status tag, and inUse adds a tag only when ready is also true. Tapping calls
 * onToggle, and the caller's open flag then turns the chevron and shows an animated MemberDetail
 * panel that receives the prompt, pick and notify callbacks.
 */
package com.daltedex.novel.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.data.Agent
import com.daltedex.novel.ui.theme.Accent
import com.daltedex.novel.ui.theme.AccentSoft
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.InkFaint
import com.daltedex.novel.ui.theme.InkSoft
import com.daltedex.novel.ui.theme.Line
import com.daltedex.novel.ui.theme.OnAccent

// One agent row: avatar, name, duty and status tags, with a detail panel that
// expands below the row when it is open.
@Composable
private fun MemberBlock(
    agent: Agent, index: Int, inUse: Boolean, ready: Boolean, tools: List<String>,
    open: Boolean, readPrompt: (String) -> String, savePrompt: (String, String) -> Unit,
    onToggle: () -> Unit, onPick: () -> Unit, onNotify: (String) -> Unit,
    last: Boolean,
) {
    Column(modifier = androidx.compose.ui.Modifier.fillMaxWidth()) {
        // The whole row is one click target, and its minimum height of 60 dp keeps the tap area
        // usable when the content is short.
        Row(
            modifier = androidx.compose.ui.Modifier.fillMaxWidth()
                .clickable(onClick = onToggle)
                .heightIn(min = 60.dp)
                .padding(start = 16.dp, end = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MemberAvatar(agent.name, ready, size = 36.dp)
            Spacer(androidx.compose.ui.Modifier.width(12.dp))
            // weight(1f) gives this column all the width left after the avatar and tags, so long
            // text is cut at one line and does not push the tags off the row.
            Column(modifier = androidx.compose.ui.Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        agent.name,
                        color = if (ready) Ink else InkSoft,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                    )
                    // Both flags are needed, so an agent that is in use but not ready shows no
                    // in-use tag.
                    if (inUse && ready) {
                        Spacer(androidx.compose.ui.Modifier.width(7.dp))
                        Tag("在用", OnAccent, Accent, null)
                    }
                }
                Spacer(androidx.compose.ui.Modifier.height(4.dp))
                Text(agent.duty, color = InkFaint, fontSize = 11.5.sp, maxLines = 1)
            }
            Spacer(androidx.compose.ui.Modifier.width(8.dp))
            // One status tag always shows: a filled soft-accent tag when ready, otherwise an
            // outlined tag with no fill.
            if (ready) Tag("在岗", Accent, AccentSoft, null)
            else Tag("待招", InkFaint, null, Line)
            Spacer(androidx.compose.ui.Modifier.width(4.dp))
            // The chevron turns 90 degrees when the row is open.
            LeziIcon(
                "chev", size = 13.dp, tint = InkFaint,
                rotation = if (open) 90f else 0f,
            )
        }
        // The expand and shrink both take 220 ms, but the fade-out takes only 120 ms, so the
        // content disappears before the panel finishes collapsing.
        AnimatedVisibility(
            visible = open,
            enter = expandVertically(tween(220, easing = Motion.standard)) + fadeIn(tween(220)),
            exit = shrinkVertically(tween(220, easing = Motion.exit)) + fadeOut(tween(120)),
        ) {
            MemberDetail(agent, tools, ready, inUse, onPick, readPrompt, savePrompt, onNotify)
        }
        // The last row has no divider, so the card does not end with a trailing line.
        if (!last) CardDivider(62.dp)
    }
}
