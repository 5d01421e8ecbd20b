/*
 * Holds composable lambdas for the write screen, each built once on this object and reused: a back
 * icon tinted with EditorInk, and plain text for a cancel label, a quick-note title and
 * placeholder, and a save label.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.daltedex.novel.ui.theme.EditorInk

internal object ComposableSingletonsWriteScreen {

    // -------- () -> Unit slots --------
    val backIcon: @Composable () -> Unit = @Composable { -> LeziIcon(name = "back", size = 21.dp, tint = EditorInk) }
    /**
     * The RowScope receiver lets this lambda fill a slot whose content runs inside a row, unlike
     * the plain () -> Unit slots beside it.
     */
    val cancelLabel: @Composable RowScope.() -> Unit = @Composable { -> Text(text = "取消") }
    /**
     * These Text calls set no size or color, so they take the surrounding LocalTextStyle and
     * content color.
     */
    val quickNoteTitle: @Composable () -> Unit = @Composable { -> Text(text = "快速备忘") }
    val quickNotePlaceholder: @Composable () -> Unit = @Composable { -> Text(text = "想到什么，随手记…") }

    // -------- RowScope.() -> Unit slots --------
    val saveToInspirationLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "存进灵感箱")
    }
}
