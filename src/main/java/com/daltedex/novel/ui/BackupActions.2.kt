package com.daltedex.novel.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val unlockBackupLabel: (@Composable () -> Unit) = { Text("解锁备份") }

/**
 * The RowScope receiver lets this fill a button's content slot, unlike the label above.
 */
private val unlockImportLabel: (@Composable RowScope.() -> Unit) = { Text("解锁导入") }

/** 取消按钮文案. */
private val backupCancelLabel: (@Composable RowScope.() -> Unit) = { Text("取消") }
