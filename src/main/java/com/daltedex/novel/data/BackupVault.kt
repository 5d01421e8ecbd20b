package com.daltedex.novel.data

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * 备份加密信封（.lezbak）：一行魔数，一行 JSON 头（方式、问题、盐、IV），其后是 AES-GCM 密文。
 * 钥匙由答案或密码经 PBKDF2 派生；答案/密码不对时 GCM 校验失败，decrypt 抛异常。
 */
object BackupVault {
    enum class Mode { NONE, QA, PASSWORD }

    /** 备份口令设置。QA 用 [answer] 加密，PASSWORD 用 [password]。 */
    data class Secret(
        val mode: Mode = Mode.NONE,
        val question: String = "",
        val answer: String = "",
        val password: String = "",
    ) {
        val enabled: Boolean get() = key.isNotEmpty()
        internal val key: String get() = when (mode) {
            Mode.NONE -> ""
            Mode.QA -> answer
            Mode.PASSWORD -> password
        }
    }

    /** 信封头：解密前就能读出问题，好让导入时先把题目给用户看。 */
    data class Header(val mode: Mode, val question: String?, val salt: ByteArray, val iv: ByteArray)

    private val MAGIC = "LEZBAK1\n".toByteArray(Charsets.UTF_8)
    private const val ITERATIONS = 60_000

    fun encrypt(text: String, s: Secret): ByteArray {
        val random = SecureRandom()
        val salt = ByteArray(16).also(random::nextBytes)
        val iv = ByteArray(12).also(random::nextBytes)
        val head = JSONObject()
            .put("mode", s.mode.name)
            .put("question", if (s.mode == Mode.QA) s.question else "")
            .put("salt", b64(salt))
            .put("iv", b64(iv))
            .toString()
        val body = cipher(Cipher.ENCRYPT_MODE, s.key, salt, iv).doFinal(text.toByteArray(Charsets.UTF_8))
        return MAGIC + (head + "\n").toByteArray(Charsets.UTF_8) + body
    }

    fun isEncrypted(bytes: ByteArray): Boolean =
        bytes.size > MAGIC.size && bytes.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)

    /** 读信封头；不是信封或头坏了返回 null。 */
    fun header(bytes: ByteArray): Header? = runCatching {
        val o = JSONObject(String(bytes, MAGIC.size, headEnd(bytes) - MAGIC.size, Charsets.UTF_8))
        Header(
            mode = Mode.valueOf(o.getString("mode")),
            question = o.optString("question").ifBlank { null },
            salt = Base64.getDecoder().decode(o.getString("salt")),
            iv = Base64.getDecoder().decode(o.getString("iv")),
        )
    }.getOrNull()

    /** 用答案或密码解开；不对（或文件坏了）抛异常。 */
    fun decrypt(bytes: ByteArray, input: String): String {
        val h = header(bytes) ?: throw IllegalArgumentException("不是加密备份")
        val body = bytes.copyOfRange(headEnd(bytes) + 1, bytes.size)
        return String(cipher(Cipher.DECRYPT_MODE, input, h.salt, h.iv).doFinal(body), Charsets.UTF_8)
    }

    private fun headEnd(bytes: ByteArray): Int =
        (MAGIC.size until bytes.size).first { bytes[it] == '\n'.code.toByte() }

    private fun cipher(mode: Int, secret: String, salt: ByteArray, iv: ByteArray): Cipher {
        val spec = PBEKeySpec(secret.toCharArray(), salt, ITERATIONS, 256)
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        }
    }

    private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)
}
