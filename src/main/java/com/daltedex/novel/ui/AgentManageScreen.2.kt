package com.daltedex.novel.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.daltedex.novel.ui.theme.danger

/** 删 ta 的警告 — 这一步不能撤销，还会把提示词一起删掉。 */
private val agentDeleteWarning: (@Composable () -> Unit) = {
    Text(
        "它会从工作室名册里消失，它的提示词也会删掉 —— 这一步不能撤销。\n\n" +
        "已经派给它的会话不会消失，但下次发消息会提示「还没接通道」。",
        fontSize = 13.sp,
    )
}

/**
 * Labels the delete confirmation; the danger color marks the action that cannot be undone.
 */
private val fireAgentLabel: (@Composable RowScope.() -> Unit) = {
    Text("辞掉", color = danger)
}

/**
 * Dismiss label in the default color, set apart from the delete label.
 */
private val forgetAgentLabel: (@Composable RowScope.() -> Unit) = {
    Text("算了")
}
