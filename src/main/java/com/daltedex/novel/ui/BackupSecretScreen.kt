/*
 * Edits the lock setting for exported backups as a full-page form, and passes the result back
 * through callbacks without saving anything itself. The screen copies the incoming Secret into
 * four local state values once. It lets the user switch between the three BackupVault modes with
 * ModeRow cards and shows only the text fields that belong to the chosen mode. A derived canSave
 * flag gates the save action, which builds a new Secret from the current local values and passes
 * it to onSave. FieldLabel and ModeRow are small layout helpers used by this screen.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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

import com.daltedex.novel.data.BackupVault
import com.daltedex.novel.ui.theme.Accent
import com.daltedex.novel.ui.theme.AccentEdge
import com.daltedex.novel.ui.theme.AccentSoft
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.InkFaint
import com.daltedex.novel.ui.theme.InkSoft
import com.daltedex.novel.ui.theme.Line
import com.daltedex.novel.ui.theme.Paper
import com.daltedex.novel.ui.theme.PaperCard

/**
 * 子页 · 备份加密
 *
 * 三档：不加密 / 问题+答案 / 自定义密码。锁挂在导出的「备份文件」上。
 */
@Composable
fun BackupSecretScreen(
    initial: BackupVault.Secret,
    onBack: () -> Unit,
    onSave: (BackupVault.Secret) -> Unit
) {
    // remember has no key, so these values are seeded from initial only on first composition; a
    // different initial passed in later will not reset what the user has already typed.
    var mode by remember { mutableStateOf(initial.mode) }
    var q by remember { mutableStateOf(initial.question) }
    var a by remember { mutableStateOf(initial.answer) }
    var pw by remember { mutableStateOf(initial.password) }
    // Recomputed on every recomposition from the current mode and fields; isNotBlank treats
    // whitespace-only input as empty, so a password of "   " keeps saving disabled, while NONE can
    // always be saved.
    val canSave = when (mode) {
        BackupVault.Mode.NONE -> true
        BackupVault.Mode.QA -> q.isNotBlank() && a.isNotBlank()
        BackupVault.Mode.PASSWORD -> pw.isNotBlank()
    }
    // statusBarsPadding pushes the header row below the system status bar, and the Paper
    // background fills the whole page behind it.
    Column(Modifier.fillMaxSize().background(Paper).statusBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().height(48.dp).padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) { updateBackIcon() }
            Text("备份加密", color = InkSoft, fontSize = 12.sp, modifier = Modifier.weight(1f))
            // The button stays clickable when canSave is false; the check inside onClick is what
            // blocks the save, and only the label colour signals that saving is disabled.
            TextButton(
                onClick = {
                    if (canSave) {
                        // All four local values are passed whatever the mode, so text typed under
                        // a mode the user has since left is still handed to onSave.
                        onSave(BackupVault.Secret(mode, q, a, pw))
                    }
                }
            ) {
                Text(
                    "保存",
                    color = if (canSave) Accent else InkFaint,
                    fontSize = 13.sp
                )
            }
        }
        // fillMaxSize here takes the space left under the 48 dp header, and verticalScroll lets
        // the hint box and fields scroll when the screen is short.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp)
        ) {
            Spacer(Modifier.height(6.dp))
            Text(
                "给「导出出去的备份文件」上一把锁。导入这份备份时，必须回答同一个问题（或输入同一个密码）。",
                color = InkSoft,
                fontSize = 12.5.sp,
                lineHeight = 19.sp
            )

            Spacer(Modifier.height(16.dp))

            // Each card writes mode directly, and its selected flag compares against that same
            // value, so exactly one card shows as selected at a time.
            ModeRow(
                title = "不加密",
                hint = "备份文件任何设备都能直接打开。默认。",
                selected = mode == BackupVault.Mode.NONE,
                onClick = { mode = BackupVault.Mode.NONE }
            )
            ModeRow(
                title = "问题 + 答案",
                hint = "回答自己出的一道题。忘了答案 = 备份解不开，题目要想一句不会忘的。",
                selected = mode == BackupVault.Mode.QA,
                onClick = { mode = BackupVault.Mode.QA }
            )
            // last drops the bottom gap, so the final card sits directly on the spacer that
            // follows.
            ModeRow(
                title = "自定义密码",
                hint = "自己定一串密码。比答案更稳 —— 密码越长越难猜。",
                selected = mode == BackupVault.Mode.PASSWORD,
                onClick = { mode = BackupVault.Mode.PASSWORD },
                last = true
            )

            Spacer(Modifier.height(18.dp))

            // Only the active mode's fields are composed; switching away keeps q, a and pw in
            // state, because they are held above this branch.
            when (mode) {
                BackupVault.Mode.NONE -> {
                    Text(
                        "之前设过的加密会被取消 —— 已经导出的加密备份不受影响，导入它们照旧要密码。",
                        color = InkFaint,
                        fontSize = 11.sp,
                        lineHeight = 16.sp
                    )
                }
                BackupVault.Mode.QA -> {
                    FieldLabel("问题")
                    OutlinedTextField(
                        value = q,
                        onValueChange = { q = it },
                        singleLine = true,
                        placeholder = { Text("例：猫叫什么名字？", color = InkFaint, fontSize = 13.sp) },
                        textStyle = TextStyle(color = Ink, fontSize = 14.sp),
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(Modifier.height(12.dp))
                    FieldLabel("答案")
                    OutlinedTextField(
                        value = a,
                        onValueChange = { a = it },
                        singleLine = true,
                        placeholder = { Text("答案明文，区分大小写", color = InkFaint, fontSize = 13.sp) },
                        textStyle = TextStyle(color = Ink, fontSize = 14.sp),
                        modifier = Modifier.fillMaxWidth()
                    )
                    // The note appears when a lock was already saved and the question text differs
                    // from the saved one. For example, a saved question "A" edited to "B" shows
                    // it, and typing "A" back hides it again; the comparison is exact, so an added
                    // trailing space also counts as a change.
                    if (initial.mode != BackupVault.Mode.NONE && q != initial.question) {
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "问题改了之后，之前导出的备份还是用旧问题解 —— 导入它们要按当时的答案来。",
                            color = InkFaint,
                            fontSize = 10.5.sp,
                            lineHeight = 15.sp
                        )
                    }
                }
                BackupVault.Mode.PASSWORD -> {
                    FieldLabel("密码")
                    OutlinedTextField(
                        value = pw,
                        onValueChange = { pw = it },
                        singleLine = true,
                        placeholder = { Text("自己定，越长越难猜", color = InkFaint, fontSize = 13.sp) },
                        textStyle = TextStyle(color = Ink, fontSize = 14.sp),
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }

            Spacer(Modifier.height(20.dp))
            // clip comes before background, so the tinted note box gets rounded corners.
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                    .background(AccentSoft).padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    "加密只作用于导出的备份文件；App 里的时间线快照不加密。另外，时间线再密也不能替代「导出一份带走」。",
                    color = Ink,
                    fontSize = 10.5.sp,
                    lineHeight = 15.sp
                )
            }

            Spacer(Modifier.height(40.dp))
        }
    }
}

@Composable
private fun ModeRow(
    title: String,
    hint: String,
    selected: Boolean,
    onClick: () -> Unit,
    last: Boolean = false
) {
    // Modifier order matters here: the bottom padding comes before clip and background, so the 8
    // dp gap sits outside the card; clickable after clip keeps the press ripple inside the rounded
    // shape; the final padding insets the content within the border.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(bottom = if (last) 0.dp else 8.dp)
            .clip(RoundedCornerShape(11.dp))
            .background(if (selected) AccentSoft else PaperCard)
            .border(1.dp, if (selected) AccentEdge else Line, RoundedCornerShape(11.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 13.dp, vertical = 11.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                title, color = Ink, fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.weight(1f)
            )
            // The check mark appears only on the selected card, together with the background and
            // border colour change above.
            if (selected) Text("✓", color = Accent, fontSize = 13.sp)
        }
        Spacer(Modifier.height(2.dp))
        Text(hint, color = InkFaint, fontSize = 11.5.sp, lineHeight = 16.sp)
    }
}

/**
 * Emits a label and a spacer as two siblings, so it relies on being called inside a Column to
 * stack them; the 4 dp gap separates the label from the field below it.
 */
@Composable
private fun FieldLabel(text: String) {
    Text(text, color = InkFaint, fontSize = 11.sp, letterSpacing = 1.sp)
    Spacer(Modifier.height(4.dp))
}
