package com.daltedex.novel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.daltedex.novel.ui.theme.GlassSurface
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.LineFaint
import com.daltedex.novel.ui.theme.PaperCard

@Composable
private fun MenuRow(text: String, onClick: () -> Unit) {
    // clickable comes before padding, so the whole padded row, not just the text, takes taps.
    Text(text, color = Ink, fontSize = 14.sp,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 19.dp, vertical = 13.dp))
}

// Long-press menu for a chat message: own messages can be edited and resent,
// replies can be shared and, when allowed, regenerated.
@Composable
private fun MessageMenu(
    fromUser: Boolean, canRegenerate: Boolean,
    onCopy: () -> Unit, onShare: () -> Unit, onRegenerate: () -> Unit,
    onEdit: () -> Unit, onDismiss: () -> Unit
) {
    // Row taps do not close the dialog; it stays until the caller stops showing MessageMenu.
    Dialog(onDismissRequest = onDismiss) {
        GlassSurface(
            shape = RoundedCornerShape(16.dp),
            modifier = Modifier.fillMaxWidth(),
            color = PaperCard
        ) {
            Column(Modifier.padding(vertical = 6.dp)) {
                MenuRow("复制", onCopy)
                // Own messages get only the edit row; share and regenerate never appear for them,
                // whatever canRegenerate says.
                if (fromUser) MenuRow("修改后重发", onEdit)
                else {
                    MenuRow("分享", onShare)
                    if (canRegenerate) MenuRow("重新回答", onRegenerate)
                }
                Box(Modifier.fillMaxWidth().height(1.dp).background(LineFaint))
                // Cancel reuses onDismiss, so it behaves the same as tapping outside or pressing
                // back.
                MenuRow("取消", onDismiss)
            }
        }
    }
}
