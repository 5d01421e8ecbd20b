/*
 * Defines composable lambdas, each rendering one fixed Chinese label used when creating a new
 * work.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val newWorkLabel: (@Composable () -> Unit) = { Text("新建作品") }

private val bookNameLabel: (@Composable () -> Unit) = { Text("书名") }

/**
 * The RowScope receiver matches the content slot type of Material3 buttons.
 */
private val createLabel: (@Composable RowScope.() -> Unit) = { Text("创建") }

private val cancelLabel: (@Composable RowScope.() -> Unit) = { Text("取消") }
