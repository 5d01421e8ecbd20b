/*
 * A single shared action that does nothing when invoked.
 */
package com.daltedex.novel.ui

private object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
