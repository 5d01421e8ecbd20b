/*
 * Lists AI channels grouped by kind, and opens one channel for editing when it is tapped.
 * editingId picks the open channel: a self-filled channel replaces the whole screen with
 * AiManageScreen, while a built-in one opens BuiltinModelPicker as a dialog over the list. Three
 * nullable states, menuFor, renameFor and removeFor, drive a chain of dialogs in which the menu
 * hands off to rename or delete confirmation. Defaults are read through defaultChannel rather than
 * passed in as a list. Every action that may change them therefore increments tick so the cached
 * map is rebuilt.
 */
package com.daltedex.novel.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.data.AiChannel
import com.daltedex.novel.data.AiChannelKind
import com.daltedex.novel.data.AiRelay
import com.daltedex.novel.ui.theme.Accent
import com.daltedex.novel.ui.theme.AccentSoft
import com.daltedex.novel.ui.theme.Danger
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.InkFaint
import com.daltedex.novel.ui.theme.InkSoft
import com.daltedex.novel.ui.theme.PaperCard
import com.daltedex.novel.ui.theme.PaperSink
import com.daltedex.novel.ui.theme.pageBackground

/**
 * 模型接入页：文本 / 生图 / 音频 / 嵌入各配各的，一个用途可以存好几条，标「默认」的那条在用。
 *
 * 点一条自己填的通道 → 进 [AiManageScreen] 填地址和 Key、拉模型、挑模型；
 * 点一条乐子云端 → 用登录凭证拉云端模型，挑一个。「⋯」里设默认、改名、删掉。
 */
@Composable
fun ModelsScreen(
    channels: List<AiChannel>,
    defaultChannel: (AiChannelKind) -> AiChannel?,
    onBack: () -> Unit,
    onAddChannel: (AiChannelKind) -> AiChannel,
    onAddBuiltinChannel: (AiChannelKind, String) -> AiChannel,
    onUpsertChannel: (AiChannel) -> Unit,
    onRemoveChannel: (String) -> Unit,
    onSetDefaultChannel: (AiChannelKind, String) -> Unit,
    onFetchChannelModels: (AiChannel, String, String, (List<String>?, String?) -> Unit) -> Unit,
    onNotify: (String) -> Unit,
) {
    // The defaults live in prefs, not in a state; bumping this re-reads them after a change.
    var tick by remember { mutableStateOf(0) }
    // Maps every kind to its default channel id, or to null when it has none. It is keyed on
    // channels and tick, so setting a default rebuilds it even if the channel list instance is
    // unchanged.
    val defaults = remember(channels, tick) { AiChannelKind.entries.associateWith { defaultChannel(it)?.id } }
    // Only the open editor uses rememberSaveable and survives a configuration change; the menu,
    // rename and delete dialogs use plain remember and close instead.
    var editingId by rememberSaveable { mutableStateOf<String?>(null) }
    var menuFor by remember { mutableStateOf<AiChannel?>(null) }
    var renameFor by remember { mutableStateOf<AiChannel?>(null) }
    var removeFor by remember { mutableStateOf<AiChannel?>(null) }

    // The open channel is looked up by id in the current list on every recomposition, so after a
    // save the editor sees the updated channel. If the id is no longer in the list, the list is
    // shown again.
    val editing = channels.firstOrNull { it.id == editingId }
    if (editing != null) {
        // Registered only while a channel is open, so back closes the editor instead of leaving
        // the screen.
        BackHandler { editingId = null }
        if (editing.builtin) {
            // No return here: the picker is a dialog, so the channel list keeps composing behind
            // it.
            BuiltinModelPicker(editing, onFetchChannelModels, onUpsertChannel, onNotify, onClose = { editingId = null })
        } else {
            // The relay is rebuilt from the channel's current fields, so a model saved through
            // onPickModel shows up on the next recomposition.
            AiManageScreen(
                relay = AiRelay(editing.baseUrl, editing.apiKey, editing.model, editing.models),
                onBack = { editingId = null },
                onFetch = { url, key, done -> onFetchChannelModels(editing, url, key, done) },
                onPickModel = { name ->
                    onUpsertChannel(editing.copy(model = name))
                    tick++
                },
                onNotify = onNotify,
            )
            // Returning early lets the full-screen editor replace the list and all three dialogs.
            return
        }
    }

    // widthIn caps the column at ReadableWidth on wide screens before fillMaxSize takes the rest.
    Column(
        Modifier
            .widthIn(max = ReadableWidth)
            .fillMaxSize()
            .then(pageBackground(PaperSink))
            .statusBarsPadding(),
    ) {
        SettingsTopBar(onBack, "模型接入")
        Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(bottom = 40.dp)) {
            CardNote("续写、生图、配音、嵌入各配各的；一个用途可以存好几条换着用，标「默认」的那条在用。乐子云端不用填 Key，登录之后直接选模型。")
            // One group per kind, in enum order. A kind with no channels still shows its add rows.
            AiChannelKind.entries.forEach { kind ->
                val list = channels.filter { it.kindOf == kind }
                GroupTitle(kind.label)
                CardBlock {
                    list.forEach { ch ->
                        ChannelRow(
                            ch,
                            isDefault = defaults[kind] == ch.id,
                            onClick = { editingId = ch.id },
                            onMore = { menuFor = ch },
                        )
                    }
                    // When a built-in channel already exists, the cloud row below is hidden and
                    // this row is last; otherwise the cloud row is last. A newly added channel is
                    // opened at once by setting editingId to the returned channel's id.
                    SetRow(
                        "填一条自己的通道",
                        value = "地址 + Key",
                        icon = "plus",
                        last = list.any { it.builtin },
                        onClick = {
                            val ch = onAddChannel(kind)
                            tick++
                            editingId = ch.id
                        },
                    )
                    // 乐子云端每个用途一条就够。
                    if (list.none { it.builtin }) {
                        // The cloud channel is added without being opened, so it just appears in
                        // the list. tick is bumped so the default lookup runs against the new
                        // channel.
                        SetRow(
                            "用乐子云端",
                            value = "不用填 Key",
                            icon = "spark",
                            last = true,
                            onClick = {
                                onAddBuiltinChannel(kind, "")
                                tick++
                            },
                        )
                    }
                }
                CardNote(kind.hint)
            }
        }
    }

    // The menu is recomputed from defaults each time, so isDefault matches the tag shown in the
    // list.
    menuFor?.let { ch ->
        val isDefault = defaults[ch.kindOf] == ch.id
        AppDialog(
            onDismiss = { menuFor = null },
            confirmButton = { TextButton(onClick = { menuFor = null }) { Text("关闭") } },
            title = { Text(ch.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            body = {
                Column {
                    // Set as default is offered only for a channel that is not already the default
                    // of its kind.
                    if (!isDefault) {
                        ChannelMenuRow("设为默认", "「${ch.kindOf.label}」都走这一条") {
                            // The menu closes first; tick is then bumped so the 默认 tag moves to
                            // this row.
                            menuFor = null
                            onSetDefaultChannel(ch.kindOf, ch.id)
                            tick++
                        }
                    }
                    // Hands the channel over to the rename dialog in the same tap.
                    ChannelMenuRow("改名字", "列表里显示的名字") { menuFor = null; renameFor = ch }
                    // Deleting never happens from the menu; it always goes through the
                    // confirmation dialog below.
                    ChannelMenuRow("删掉", if (isDefault) "默认会顺延给同用途的下一条" else "只删这一条", danger = true) {
                        menuFor = null
                        removeFor = ch
                    }
                }
            },
        )
    }

    // draft is keyed on the channel id, so renaming another channel starts from that channel's own
    // name. Newlines are stripped as the user types, and the saved name is trimmed, so "  draft  "
    // is saved as "draft".
    renameFor?.let { ch ->
        var draft by remember(ch.id) { mutableStateOf(ch.name) }
        AppDialog(
            onDismiss = { renameFor = null },
            confirmButton = {
                TextButton(onClick = {
                    // A blank name is not saved.
                    if (draft.isNotBlank()) onUpsertChannel(ch.copy(name = draft.trim()))
                    renameFor = null
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { renameFor = null }) { Text("取消") } },
            title = { Text("改名字") },
            body = {
                OutlinedTextField(
                    value = draft, onValueChange = { draft = it.replace("\n", "") },
                    modifier = Modifier.fillMaxWidth(), singleLine = true,
                    placeholder = { Text("通道名") },
                )
            },
        )
    }

    // Removal bumps tick because removing the default changes what defaultChannel returns. The
    // message differs for built-in and self-filled channels.
    removeFor?.let { ch ->
        AppDialog(
            onDismiss = { removeFor = null },
            confirmButton = {
                TextButton(onClick = {
                    onRemoveChannel(ch.id)
                    tick++
                    removeFor = null
                }) { Text("删掉", color = Danger) }
            },
            dismissButton = { TextButton(onClick = { removeFor = null }) { Text("取消") } },
            title = { Text("删掉「${ch.name}」？") },
            body = {
                Text(
                    if (ch.builtin) "只是从列表里拿掉，随时能再加回来。" else "填过的地址和 Key 会一起删掉。",
                    color = InkSoft, fontSize = 12.5.sp, lineHeight = 19.sp,
                )
            },
        )
    }
}

/**
 * One list row: the name with an optional 默认 tag, a one-line summary, and a ⋯ menu button,
 * followed by a divider.
 */
@Composable
private fun ChannelRow(ch: AiChannel, isDefault: Boolean, onClick: () -> Unit, onMore: () -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().pressDim(onClick = onClick).heightIn(min = 56.dp)
                .padding(start = 16.dp, end = 8.dp, top = 9.dp, bottom = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f, fill = false) lets a long name shrink and ellipsize to make room
                    // for the 默认 tag without stretching when the name is short.
                    Text(ch.name, color = Ink, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f, fill = false))
                    if (isDefault) {
                        Spacer(Modifier.width(6.dp))
                        Text(
                            "默认", color = Accent, fontSize = 10.sp,
                            modifier = Modifier.clip(RoundedCornerShape(5.dp)).background(AccentSoft)
                                .padding(horizontal = 6.dp, vertical = 1.dp),
                        )
                    }
                }
                Spacer(Modifier.height(3.dp))
                // The summary turns Accent while the channel is not configured, so unfinished
                // channels stand out in the list.
                Text(
                    ch.summary(), color = if (ch.configured) InkFaint else Accent, fontSize = 11.5.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            // The ⋯ button has its own clickable, so tapping it opens the menu instead of the
            // editor.
            Text(
                "⋯", Modifier.clip(RoundedCornerShape(6.dp)).clickable(onClick = onMore)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                color = InkFaint, fontSize = 14.sp,
            )
        }
        // Every row ends with a divider, including the last channel, because the add rows follow
        // it.
        CardDivider()
    }
}

/**
 * A dialog menu row: the label on the left turns Danger for destructive actions, and the short
 * note sits on the right.
 */
@Composable
private fun ChannelMenuRow(label: String, sub: String, danger: Boolean = false, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), color = if (danger) Danger else Ink, fontSize = 13.5.sp)
        Text(sub, color = InkFaint, fontSize = 10.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * 乐子云端通道：打开就用登录凭证拉一次云端模型，点一个设为这条通道的模型。
 */
@Composable
private fun BuiltinModelPicker(
    channel: AiChannel,
    onFetchChannelModels: (AiChannel, String, String, (List<String>?, String?) -> Unit) -> Unit,
    onUpsertChannel: (AiChannel) -> Unit,
    onNotify: (String) -> Unit,
    onClose: () -> Unit,
) {
    // fetching starts true and error starts null for each channel id, so opening another channel
    // resets both.
    var fetching by remember(channel.id) { mutableStateOf(true) }
    var error by remember(channel.id) { mutableStateOf<String?>(null) }
    // Fetched once per opening; the result is saved onto the channel, so the list below reads
    // channel.models.
    LaunchedEffect(channel.id) {
        // The callback ignores the returned list; it only clears fetching and records the error,
        // which stays null when the fetch succeeds.
        onFetchChannelModels(channel, channel.baseUrl, "") { _, err ->
            fetching = false
            error = err
        }
    }
    AppDialog(
        onDismiss = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("关闭") } },
        title = { Text(channel.name) },
        body = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Progress and error text take the place of the list only while there are no
                // models yet. Models saved earlier are listed at once during a refetch.
                when {
                    fetching && channel.models.isEmpty() -> Text("正在拉云端的模型…", color = InkFaint, fontSize = 12.5.sp)
                    error != null && channel.models.isEmpty() -> Text(error ?: "", color = Accent, fontSize = 12.5.sp, lineHeight = 19.sp)
                }
                channel.models.forEach { name ->
                    val current = name == channel.model
                    Row(
                        Modifier.fillMaxWidth().padding(bottom = 4.dp).clip(RoundedCornerShape(10.dp))
                            .background(if (current) AccentSoft else PaperCard)
                            .clickable {
                                // Picking a model saves it on the channel, reports the change and
                                // closes the picker in one tap.
                                onUpsertChannel(channel.copy(model = name))
                                onNotify("「${channel.name}」改用 $name")
                                onClose()
                            }
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(name, Modifier.weight(1f), color = if (current) Ink else InkSoft, fontSize = 12.5.sp, maxLines = 1,
                            fontWeight = if (current) FontWeight.Medium else FontWeight.Normal)
                        if (current) Text("在用", color = Accent, fontSize = 10.5.sp)
                    }
                }
                // When a refetch fails but earlier models remain, the error shows as a small note
                // under the list instead of replacing it.
                if (!fetching && error != null && channel.models.isNotEmpty()) {
                    Box(Modifier.padding(top = 6.dp)) { Text(error ?: "", color = InkFaint, fontSize = 11.sp, lineHeight = 17.sp) }
                }
            }
        },
    )
}
