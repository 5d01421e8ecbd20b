/*
 * Round-trips a small JSON string through BackupVault. The QA-mode output reads as encrypted and
 * plain bytes don't, its header shows the question, and only the right answer opens it.
 */
package com.daltedex.novel.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BackupVaultTest {
    @Test
    fun encryptedBackupOpensOnlyWithTheRightAnswer() {
        val secret = BackupVault.Secret(BackupVault.Mode.QA, question = "第一只猫？", answer = "花花")
        val bytes = BackupVault.encrypt("{\"v\":17}", secret)
        assertTrue(BackupVault.isEncrypted(bytes))
        assertFalse(BackupVault.isEncrypted("{\"v\":17}".toByteArray()))
        assertEquals("第一只猫？", BackupVault.header(bytes)?.question)
        assertEquals("{\"v\":17}", BackupVault.decrypt(bytes, "花花"))
        assertTrue(runCatching { BackupVault.decrypt(bytes, "咪咪") }.isFailure)
        val pw = BackupVault.encrypt("x", BackupVault.Secret(BackupVault.Mode.PASSWORD, question = "不外露", password = "pw"))
        // A PASSWORD secret keeps its question out of the header, and a QA secret with no answer
        // isn't enabled.
        assertNull(BackupVault.header(pw)?.question)
        assertFalse(BackupVault.Secret(BackupVault.Mode.QA, question = "q").enabled)
    }
}
