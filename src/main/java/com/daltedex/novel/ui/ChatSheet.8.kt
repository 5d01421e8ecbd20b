package com.daltedex.novel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.data.AiStep
import com.daltedex.novel.ui.theme.accent
import com.daltedex.novel.ui.theme.inkFaint

/**
 * Renders a collapsible header plus step list. The expanded state is keyed on live, so it resets
 * whenever live flips; a manual toggle lasts only until the run starts or ends.
 */
@Composable
fun StepList(steps: List<AiStep>, live: Boolean, elapsedMs: Long = 0L) {
    // With no steps, nothing is drawn at all, not even the header.
    if (steps.isEmpty()) return
    // 运行中展开，结束后默认折叠，点头部可随时切换
    val expanded = remember(live) { mutableStateOf(live) }
    // 左侧让出 2dp，底部留 7dp 间距
    Column(Modifier.fillMaxWidth(0.86f).padding(start = 2.dp, top = 0.dp, end = 0.dp, bottom = 7.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        Row(Modifier.clip(RoundedCornerShape(7.dp))
                .clickable { expanded.value = !expanded.value }
                .padding(horizontal = 2.dp, vertical = 3.dp),
            verticalAlignment = Alignment.CenterVertically) {
            LeziIcon("chev", 9.dp, inkFaint, 1.8f, rot = if (expanded.value) 90f else 0f)
            Spacer(Modifier.width(4.dp))
            // 显示步数；结束后再附上用时
            val headLabel = buildString {
                append(if (live) "正在思考" else "思考")
                append(" · ${steps.size} 步")
                // Elapsed time is shown only once the run has ended, and is skipped when
                // durationLabel gives a blank string.
                if (!live) durationLabel(elapsedMs).takeIf { it.isNotBlank() }
                    ?.let { append(" · $it"); }
            }
            Text(headLabel,
                color = if (live) accent else inkFaint, fontSize = 11.sp)
        }
        if (expanded.value) {
            Spacer(Modifier.height(4.dp))
            Column(verticalArrangement = Arrangement.spacedBy(5.dp),
                horizontalAlignment = Alignment.Start) {
                // Only unfinished steps of a live run count as running; after the run ends,
                // unfinished steps fall back to the small faint dot.
                steps.forEach { s ->
                    val running = live && !s.done
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(11.dp), contentAlignment = Alignment.Center) {
                            // Think steps always show the ellipsis, even when done. Otherwise done
                            // wins over the dot.
                            if (s.think) Text("⋯", color = inkFaint, fontSize = 9.sp)
                            else if (s.done) LeziIcon("check", 8.dp, accent)
                            else Box(Modifier.size(if (running) 5.dp else 4.dp).clip(CircleShape)
                                .background(if (running) accent else inkFaint))
                        }
                        Spacer(Modifier.width(6.dp))
                        Text(buildString {
                                if (running) append("正在")
                                append(s.label)
                                // A blank note is left out, so no dangling separator appears.
                                if (s.note.isNotBlank()) append(" · ${s.note}")
                            },
                            color = if (running) accent else inkFaint, fontSize = 10.5.sp, lineHeight = 15.sp)
                    }
                }
            }
        }
    }
}
