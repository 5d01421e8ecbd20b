package com.daltedex.novel.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import com.daltedex.novel.ui.theme.PaperCard

/** 应用内统一的弹窗：标题、正文、确认与取消按钮。 */
@Composable
fun AppDialog(
    onDismiss: () -> Unit,
    confirmButton: @Composable () -> Unit = {},
    dismissButton: (@Composable () -> Unit)? = null,
    icon: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    body: (@Composable () -> Unit)? = null,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = confirmButton,
        dismissButton = dismissButton,
        icon = icon,
        title = title,
        text = body,
        containerColor = PaperCard,
    )
}
