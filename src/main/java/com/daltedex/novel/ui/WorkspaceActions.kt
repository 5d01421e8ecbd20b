package com.daltedex.novel.ui

import com.daltedex.novel.data.AgentCard
import com.daltedex.novel.data.WorkGroup

/**
 * WorkspaceActions —— 会话工作区的交互回调集合。
 *
 * 不是数据,是回调/命令集合(主体是函数类型字段)。
 */
class WorkspaceActions(
    // ── 会话层 ──
    val newSession: () -> String,
    val renameSession: (id: String, name: String) -> Unit,
    val deleteSession: (id: String) -> Unit,
    val send: (id: String, input: String, onFinal: (String) -> Unit) -> Boolean,
    val regenerate: (id: String, onFinal: (String) -> Unit) -> Boolean,
    val applyCard: (id: String, msgIndex: Int, card: AgentCard) -> String,
    val answerAsk: (id: String, msgIndex: Int, qIndex: Int, answer: String) -> Boolean,
    val skipAsk: (id: String, msgIndex: Int, qIndex: Int) -> Unit,
    val pickAgent: (id: String, msgIndex: Int) -> Unit,
    // ── 会话工坊 ──
    val attachWorkspace: (id: String, folderId: String) -> Boolean,
    val detachWorkspace: (id: String) -> Unit,
    // ── 组会话 group session ──
    val newGroupSession: (groupId: String) -> String,
    val saveGroup: (group: WorkGroup) -> Unit,
    val deleteGroup: (groupId: String) -> Unit,
    val callMember: (id: String, name: String, onFinal: (String) -> Unit) -> Boolean,
    // ── 上下文压缩 ──
    val compactSession: (id: String, onFinal: (String) -> Unit) -> Unit
)
