package com.daltedex.novel.ui

/** 轨道的一瓣：图标+名+动作。 */
data class OrbAction(val icon: String, val label: String, val onPick: () -> Unit)
