/*
 * Renders an editor for one agent's prompt as a Compose UI. The draft lives in local state and is
 * compared, ignoring surrounding whitespace, with the caller's initial text to decide the hint,
 * the Save label and whether Save is clickable. Saving and restoring both go out through onSave,
 * followed by a short message through onNotify. The factory text comes from DefaultPrompts by
 * agentId.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.data.DefaultPrompts
import com.daltedex.novel.ui.theme.Accent
import com.daltedex.novel.ui.theme.AccentEdge
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.InkFaint
import com.daltedex.novel.ui.theme.InkSoft
import com.daltedex.novel.ui.theme.Line
import com.daltedex.novel.ui.theme.PaperSink


/* ================================ Agent 配置面板 ================================ */

/**
 * 一个 Agent 的提示词编辑器：可以改、保存，也可以恢复成出厂的那份。
 * 文本只按 agentId 记住；和 initial 比较（去掉首尾空白）来判断是否改过。
 */
@Composable
fun PromptEditor(
    agentId: String,
    initial: String,
    onSave: (String) -> Unit,
    onNotify: (String) -> Unit,
) {
    // The remember key is only agentId, so switching agents resets the draft to that agent's
    // initial text. A changed initial for the same agent leaves the draft as it is.
    var text by remember(agentId) { mutableStateOf(initial) }
    // Surrounding whitespace is ignored here, so initial "abc" and draft "abc\n" count as
    // unchanged. This flag only clears when the caller passes the saved text back as initial.
    val dirty = text.trim() != initial.trim()
    // The lookup can yield null, and then the factory-restore button is never shown.
    val default = DefaultPrompts[agentId]
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        // 标签起眼、理由不起眼。它回答的不是"学名"，是"它干活时真读的是哪一份"。
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("提示词", color = InkFaint, fontSize = 11.sp)
            Spacer(Modifier.width(8.dp))
            // This hint and the Save button both follow the same dirty flag.
            Text(
                if (dirty) "改过了，记得保存" else "这就是它干活时读的那份",
                color = if (dirty) Accent else InkFaint,
                fontSize = 10.5.sp,
            )
        }
        Spacer(Modifier.height(7.dp))
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            modifier = Modifier.fillMaxWidth().heightIn(min = 150.dp, max = 300.dp),
            textStyle = TextStyle(color = Ink, fontSize = 12.5.sp, lineHeight = 20.sp),
            shape = RoundedCornerShape(10.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = Accent,
                unfocusedBorderColor = Line,
                focusedContainerColor = PaperSink,
                unfocusedContainerColor = PaperSink,
                cursorColor = Accent,
            ),
        )
        Spacer(Modifier.height(9.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            // 只有改过且不是空白时才能保存
            val canApply = dirty && text.isNotBlank()
            Text(
                if (dirty) "保存" else "已保存",
                modifier = Modifier
                    .clip(RoundedCornerShape(9.dp))
                    .then(
                        if (canApply) Modifier.border(1.dp, AccentEdge, RoundedCornerShape(9.dp))
                            .clickable {
                                // The trimmed text is what gets stored, so once it comes back as
                                // initial, the trimmed comparison sees no change.
                                onSave(text.trim())
                                onNotify("已保存")
                            }
                        else Modifier
                    )
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                color = if (canApply) Accent else InkFaint,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.width(8.dp))
            // The button shows only when a default exists and the draft differs from it, ignoring
            // surrounding whitespace.
            if (default != null && text.trim() != default.trim()) {
                Text(
                    "恢复出厂",
                    modifier = Modifier
                        .clip(RoundedCornerShape(9.dp))
                        .clickable {
                            // The draft is set first so the field shows the default at once. The
                            // default is then saved as is, untrimmed, unlike the Save path.
                            text = default
                            onSave(default)
                            onNotify("已恢复出厂")
                        }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    color = InkSoft,
                    fontSize = 12.sp,
                )
            }
        }
    }
}
