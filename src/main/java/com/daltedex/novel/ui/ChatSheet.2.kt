package com.daltedex.novel.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.sp
import com.daltedex.novel.data.Agent
import com.daltedex.novel.data.Message
import com.daltedex.novel.data.Notice
import com.daltedex.novel.data.QuickChip
import com.daltedex.novel.ui.theme.ink
import com.daltedex.novel.ui.theme.inkFaint

internal fun openAgentMenu(state: MutableState<Boolean>) {
    setFlag14(state, true)
}

internal fun closeAgentMenu(state: MutableState<Boolean>) {
    setFlag14(state, false)
}

@Composable
internal fun ColumnScope.AgentMenuItems(
    list: List<Agent>,
    onSelect: (Int) -> Unit,
    state: MutableState<Boolean>,
) {
    list.forEachIndexed { i1, agent ->
        DropdownMenuItem(
            text = { AgentMenuItemContent(agent) },
            onClick = remember(onSelect, i1) {
                {
                    // The menu is closed before onSelect runs, so it is already dismissed whatever
                    // the selection does.
                    setFlag14(state, false)
                    onSelect(i1)
                }
            }
        )
    }
}

@Composable
internal fun AgentMenuItemContent(agent: Agent) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(agent.name, color = ink, fontSize = 13.sp)
        Text(agent.duty, color = inkFaint, fontSize = 10.5.sp)
    }
}

// Flips the flag stored in state (read through getFlag10, written through setFlag11).
internal fun toggleFlag11(state: MutableState<Boolean>) {
    setFlag11(state, !getFlag10(state))
}

internal fun noticeClick(
    onSelect: (Any?) -> Unit,
    notice: Notice
) {
    // Only the notice id reaches onSelect, not the notice itself.
    onSelect(notice.id)
}

// Flips the flag stored in state (read through getFlag37, written through setFlag38).
internal fun toggleFlag38(state: MutableState<Boolean>) {
    setFlag38(state, !getFlag37(state))
}

internal fun showFlag20(state: MutableState<Boolean>) {
    setFlag20(state, true)
}

internal fun LazyListScope.messageItems(
    list: List<Message>,
    z: Boolean,
    onCopy: (Message, Int) -> Unit,
    onDelete: (Message) -> Unit,
    onAction: (Message, Int, Boolean) -> Unit,
    onSelect: (Message, Int) -> Unit,
    state: MutableState<Boolean>,
    onTap: (Message, Int) -> Unit,
    onLongPress: (Message, Int) -> Unit,
    manager: ClipboardManager,
    context: Context,
    onRetry: (Message) -> Unit,
    state1: MutableState<Boolean>
) {
    // The placeholder only replaces messages; the typing and tail items below are still added on
    // an empty list.
    if (list.isEmpty()) {
        item(key = "empty") {
            emptyMessagesPlaceholder()
        }
    }
    // Keys stay unique and stable across inserts: a message with at > 0 gets "a" + at + fromUser +
    // by (at=42, fromUser=true, by="x" gives "a42-true-x"). Otherwise it falls back to its
    // position ("m3"). The "a"/"m" prefixes cannot clash with the "empty", "typing" and "tail"
    // keys.
    items(
        count = list.size,
        key = { i ->
            val m = list[i]
            if (m.at > 0) "a${m.at}-${m.fromUser}-${m.by}" else "m$i"
        }
    ) { index ->
        ChatMessageItem(
            list = list,
            z = z,
            onCopy = onCopy,
            onDelete = onDelete,
            onAction = onAction,
            onSelect = onSelect,
            state = state,
            onTap = onTap,
            onLongPress = onLongPress,
            manager = manager,
            context = context,
            onRetry = onRetry,
            state1 = state1,
            index = index
        )
    }
    if (z) {
        item(key = "typing") {
            typingIndicatorPlaceholder()
        }
    }
    // Always the last item, whatever the list size or typing state.
    item(key = "tail") {
        tailPlaceholder()
    }
}

internal fun quickChipClick(
    chip: QuickChip,
    state: MutableState<String>
) {
    setText17(state, chip.prompt)
}
