/*
 * Installs a downloaded APK, checks versions and computes the APK's MD5. install first tries a
 * PackageInstaller session and returns null once the commit succeeds. The final status then
 * arrives later as a broadcast to InstallReceiver. If the session fails, the file is handed to the
 * system installer through an ACTION_VIEW intent with a FileProvider content URI, and install
 * returns the session's failure message. If both routes fail, it throws. isNewer compares remote
 * version data against the BuildConfig values of this build.
 */
package com.daltedex.novel.data

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import com.daltedex.novel.BuildConfig
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/**
 * App 内更新的安装链路：拿到 APK 文件之后怎么让系统把它装上。
 *
 * 优先走 [android.content.pm.PackageInstaller] 会话：[install] 提交到系统之后，
 * 系统通过 [InstallReceiver] 把安装状态回调过来。会话走不通时回退到 `ACTION_VIEW`，
 * 把 APK 以 `FileProvider` 的 content:// 递给系统安装器。
 *
 * [canInstall] / [openUnknownSourcesSettings] 用于「允许安装来自此来源」的引导。
 */
object Updater {

    private const val TAG = "LeziUpdate"

    /** 已知装包师包名。`ACTION_VIEW` 回退路径下为它们预授 URI 读权限。 */
    private val KNOWN_INSTALLERS = listOf(
        "com.android.packageinstaller",
        "com.google.android.packageinstaller",
        "com.miui.packageinstaller",
        "com.miui.securitycenter",
        "com.huawei.packageinstaller",
        "com.huawei.appmarket",
        "com.oppo.packageinstaller",
        "com.coloros.packageinstaller",
        "com.vivo.packageinstaller",
        "com.bbk.appstore",
        "com.samsung.android.packageinstaller",
        "com.lenovo.packageinstaller"
    )

    /** 本机目前装的版本号 / 显示名。 */
    fun installed(context: Context): Pair<Int, String> {
        val pi = if (Build.VERSION.SDK_INT >= 33)
            context.packageManager.getPackageInfo(context.packageName,
                PackageManager.PackageInfoFlags.of(0))
        else @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0)
        // From API 28 the long version code is read and narrowed to Int. Older releases only
        // expose the deprecated int field.
        val code = if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode.toInt()
        else @Suppress("DEPRECATION") pi.versionCode
        return code to (pi.versionName ?: "")
    }

    /** 远端版本比本构建新？先比 versionCode；相同时按点分数字比 versionName。 */
    fun isNewer(code: Int, name: String): Boolean {
        if (code != BuildConfig.VERSION_CODE) return code > BuildConfig.VERSION_CODE
        // Each dot-separated part is parsed as a number, and non-numeric parts count as 0. For
        // example, "1.2.10" against "1.2.9" differs first at 10 vs 9, so the result is true.
        val remote = name.split('.').map { it.toIntOrNull() ?: 0 }
        val local = BuildConfig.VERSION_NAME.split('.').map { it.toIntOrNull() ?: 0 }
        val diff = remote.zip(local).firstOrNull { (r, l) -> r != l }
        // When every shared part matches, the longer name wins. For example, "1.2.1" beats "1.2",
        // but "1.2" does not beat "1.2.0".
        return if (diff != null) diff.first > diff.second else remote.size > local.size
    }

    /** 「允许安装来自此来源」已开？查询失败时当作未开。 */
    fun canInstall(context: Context): Boolean = runCatching {
        // Any exception thrown by the query is mapped to false.
        context.packageManager.canRequestPackageInstalls()
    }.getOrDefault(false)

    /** 直接跳到本应用的来源设置页，给一次性引导用。 */
    fun openUnknownSourcesSettings(context: Context) {
        val i = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { context.startActivity(i) }
    }

    /** 把本地 APK 交给安装。会话走得通就靠后续回调，走不通回退到 `ACTION_VIEW`。
     *
     * @return 回退到 `ACTION_VIEW` 时为会话失败的原因；会话路线成功则为 null。
     */
    fun install(context: Context, apk: File): String? {
        // 会话路线：commit 成功即返回，结果经广播回来——这里只管提交，不等回调。
        val sessionErr = runCatching { installBySession(context, apk) }.exceptionOrNull()
        if (sessionErr == null) return null
        Log.e(TAG, "安装会话失败，回退到 ACTION_VIEW：${sessionErr.message}", sessionErr)

        // 回退：递 content://，拉起装包师。
        val viewErr = runCatching { installByView(context, apk) }.exceptionOrNull()
        if (viewErr != null) {
            // 两条都走不通：优先带上会话那一路的原因。
            throw IllegalStateException(sessionErr.message ?: viewErr.message, sessionErr)
        }

        // 没有 message 时退到异常类名。
        return sessionErr.message ?: sessionErr.javaClass.simpleName
    }

    /** `PackageInstaller` 会话安装。`commit` 后状态经 [InstallReceiver] 广播回来。 */
    private fun installBySession(context: Context, apk: File) {
        val installer = context.packageManager.packageInstaller
        // This is a full install targeting this app's own package name.
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(context.packageName)
        }
        val sessionId = try {
            installer.createSession(params)
        } catch (t: Throwable) {
            // The error is wrapped so the message names the failing step. install then reports
            // that message.
            throw IllegalStateException("createSession 失败：${t.message}", t)
        }
        // commit 之前任何一步抛错就 abandon，否则这个会话会一直占着。
        try {
            val session = installer.openSession(sessionId)
            session.use {
                // 流式拷贝——不整包读进内存。
                it.openWrite("base.apk", 0L, apk.length()).use { out ->
                    FileInputStream(apk).use { inp -> inp.copyTo(out, bufferSize = 64 * 1024) }
                    // fsync forces the written bytes to storage before commit hands the session to
                    // the system.
                    it.fsync(out)
                }
                // 安装状态经广播交给 InstallReceiver。
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                        (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
                // Using sessionId as the request code gives each session its own PendingIntent, so
                // FLAG_UPDATE_CURRENT won't overwrite another session's. From API 31 the intent
                // must be mutable so the system can add its status extras.
                val pending = PendingIntent.getBroadcast(
                    context, sessionId, Intent(context, InstallReceiver::class.java), flags)
                it.commit(pending.intentSender)
                Log.i(TAG, "会话 $sessionId 已提交，等系统确认")
            }
        } catch (t: Throwable) {
            // Abandoning is best-effort. Its own failure is swallowed so the original error is the
            // one rethrown.
            runCatching { installer.abandonSession(sessionId) }
            throw t
        }
    }

    /** `ACTION_VIEW` + `FileProvider` content:// 递给装包师。[install] 的回退路径。 */
    private fun installByView(context: Context, apk: File) {
        // The authority must match a FileProvider declared by the app under this name, or
        // getUriForFile throws.
        val authority = "${context.packageName}.fileprovider"
        val uri: Uri = FileProvider.getUriForFile(context, authority, apk)

        // FLAG_GRANT_READ_URI_PERMISSION 有时不足以让装包师拿到读权限，
        // 手动为各家已知装包师逐个授一次。
        for (pkg in KNOWN_INSTALLERS) {
            // Each grant is wrapped separately, so a package that isn't installed is skipped
            // without stopping the loop.
            runCatching {
                context.grantUriPermission(
                    pkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }
        }

        val i = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(i)
    }

    /** 文件的 MD5 校验和，小写十六进制。 */
    fun md5Of(file: File): String {
        val md = MessageDigest.getInstance("MD5")
        FileInputStream(file).use { inp ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                // read returns -1 at end of stream, and the loop stops on any value of zero or
                // below.
                val n = inp.read(buf); if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        // Each byte is formatted as two lowercase hex digits, so the 16-byte digest becomes a
        // 32-character string.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
