package com.daltedex.novel.data.ai

import com.daltedex.novel.data.AgentCard

/** 一轮 agent 的产物：给用户看的话 + 攒下的流程卡。 */
data class LoopResult(val text: String, val cards: List<AgentCard> = emptyList())
