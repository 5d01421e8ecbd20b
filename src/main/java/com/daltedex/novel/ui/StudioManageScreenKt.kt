/*
 * Renders the studio's agent list and its summary stat cells. AgentCards turns each agent into a
 * MemberBlock and passes in its active, unlocked, selected and last-in-list flags. Selection lives
 * in a MutableState that the caller owns, so it survives recomposition and stays shared with the
 * caller.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.data.Agent
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.InkFaint
import com.daltedex.novel.ui.theme.InkSoft

/**
 * Each row learns whether it is active by comparing its index with activeAgentIndex. For example,
 * with three agents and activeAgentIndex 1, only the second row is marked active and only the
 * third is marked last. An empty list draws nothing.
 */
@Composable
private fun ColumnScope.AgentCards(
    agents: List<Agent>,
    activeAgentIndex: Int,
    isAgentUnlocked: (String) -> Boolean,
    abilitiesFor: (String) -> List<String>,
    onOpenAbilityShop: (String) -> Unit,
    onAbilityAction: (String, String) -> Unit,
    selectedAgentState: MutableState<String?>,
    onActivate: (Int) -> Unit,
    toast: (String) -> Unit
) {
    // The delegated var reads from and writes to the caller's state, so any toggle here updates it
    // directly.
    var selectedAgentId by selectedAgentState
    agents.forEachIndexed { index, agent ->
        MemberBlock(
            agent,
            index,
            index == activeAgentIndex,
            isAgentUnlocked(agent.id),
            abilitiesFor(agent.id),
            selectedAgentId == agent.id,
            onOpenAbilityShop,
            onAbilityAction,
            {
                // Tapping the selected agent again clears the selection
                selectedAgentId = if (selectedAgentId == agent.id) null else agent.id
            },
            {
                // The index is reported first, and then a confirmation toast names the agent.
                onActivate(index)
                toast("已把「${agent.name}」设为在用")
            },
            toast,
            index == agents.lastIndex
        )
    }
}

/**
 * The value is drawn over a small faint label. With warn set, the value uses InkSoft instead of
 * Ink, while the label always uses InkFaint.
 */
@Composable
private fun StudioStat(
    value: String,
    label: String,
    modifier: Modifier,
    warn: Boolean = false
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = value,
            color = if (warn) InkSoft else Ink,
            fontSize = 21.sp,
            fontWeight = FontWeight.Medium
        )
        Spacer(Modifier.height(5.dp))
        Text(
            text = label,
            color = InkFaint,
            fontSize = 10.5.sp,
            letterSpacing = 0.6.sp
        )
    }
}
