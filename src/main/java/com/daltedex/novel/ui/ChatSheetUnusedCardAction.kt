/*
 * Card handler that ignores both arguments and always returns null.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.AgentCard

internal object ChatSheetUnusedCardAction : (Int, AgentCard) -> Nothing? {
    override fun invoke(_msgIndex: Int, _card: AgentCard): Nothing? = null
}
