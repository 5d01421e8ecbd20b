/*
 * Handle for changing the app itself, meaning shelf books and theme; each operation reports its
 * outcome as a String.
 */
package com.daltedex.novel.data.ai.agent

// 动「这个 App 自身」的句柄：书架上的书和主题。和 BookEditor 并列而非继承。
interface AppEditor {
    fun listBooks(): String
    fun createBook(title: String): String
    fun renameBook(target: String, newTitle: String): String
    fun deleteBook(target: String): String

    fun setTheme(mode: String): String
    fun currentTheme(): String
}
