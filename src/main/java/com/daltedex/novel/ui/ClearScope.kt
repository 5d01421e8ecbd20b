/*
 * Enumerates the two clear scopes, Node and Subtree, that ClearJob carries.
 */
package com.daltedex.novel.ui

internal enum class ClearScope { Node, Subtree }
