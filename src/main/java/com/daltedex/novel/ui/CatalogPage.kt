/*
 * Enumerates the three catalog pages: List, PickKind and PickLib.
 */
package com.daltedex.novel.ui

enum class CatalogPage { List, PickKind, PickLib }
