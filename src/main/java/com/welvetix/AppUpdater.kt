/*
 * Checks a remote text file for the newest software and virus-database versions, downloads the new
 * APK into the app's private files directory, and installs it. fetchVersion reads the first two
 * lines of that file as the two versions, and the update checks compare them with local values
 * through compareVersion. downloadApk and installApk share one fixed file, so the download must
 * finish before the install starts. installApk rejects any APK whose package name or signing
 * certificates differ from the installed app. It then installs silently through Shizuku when
 * permission is granted, and otherwise opens the system installer.
 */
package com.welvetix

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.FileProvider
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.max

/**
 * 应用内的自动下载 + 自动安装。
 *
 * 流程：
 *   1. fetchVersion() 拉取 version.txt，解析出 软件版本 / 病毒库版本
 *   2. softwareUpdateAvailable() / virusDbUpdateAvailable() 比较当前本地版本
 *   3. downloadApk() 把新 APK 下载到本应用私有目录 files/zjzsd.apk
 *   4. installApk() 校验后有 Shizuku 优先静默安装，否则弹系统安装器
 */
object AppUpdater {

    const val TAG = "Updater"

    // ============ 公共：解析后的版本信息 ============
    data class VersionInfo(val software: String, val virusDb: String)

    // ===== 远程资源（硬编码） =====
    private const val VERSION_URL = "http://updates.example/app/version.txt"
    private const val APK_URL     = "http://updates.example/app/app.apk"
    // Kept in the app's private files dir, where no other app can replace it between check and install.
    private const val APK_FILE    = "zjzsd.apk"

    // ============================================================
    // 1. 拉取远程 version.txt
    // ============================================================
    fun fetchVersion(): VersionInfo? {
        // Any exception and any non-2xx status give null, so callers can't tell a network failure
        // from a bad reply.
        return try {
            val conn = URL(VERSION_URL).openConnection() as HttpURLConnection
            conn.connectTimeout = 8000
            conn.readTimeout    = 15000
            conn.instanceFollowRedirects = true
            if (conn.responseCode !in 200..299) return null
            val text = conn.inputStream.bufferedReader().use(BufferedReader::readText)
            val lines = text.trim().lines()
            if (lines.isEmpty()) return null
            // A line that is missing becomes an empty string, so a one-line body gives an empty
            // virus-database version and an empty body gives two empty strings.
            val s = lines.getOrNull(0).orEmpty().trim()
            val v = lines.getOrNull(1).orEmpty().trim()
            VersionInfo(s, v)
        } catch (t: Throwable) {
            Log.e(TAG, "fetch version failed", t)
            null
        }
    }

    // ============================================================
    // 2. 比较版本（数字段逐段比较，避免字符串错位）
    // ============================================================
    fun compareVersion(a: String, b: String): Int {
        // Each dot-separated part keeps only its digits, so "2b" counts as 2, and a part with no
        // digits or too large for Int counts as 0.
        fun parts(s: String) = s.trim().split('.').map {
            it.filter { c -> c.isDigit() }.toIntOrNull() ?: 0
        }
        val pa = parts(a)
        val pb = parts(b)
        // The shorter list is padded with zeros, so "1.2" equals "1.2.0". For "1.10" against "1.9"
        // the first difference is 10 - 9 = 1, and a positive result means a is newer.
        val n = max(pa.size, pb.size)
        for (i in 0 until n) {
            val x = pa.getOrElse(i) { 0 }
            val y = pb.getOrElse(i) { 0 }
            if (x != y) return x - y
        }
        return 0
    }

    /**
     * An empty remote version never reports an update, whatever the current one is.
     */
    fun softwareUpdateAvailable(remote: String, current: String): Boolean =
        remote.isNotEmpty() && compareVersion(remote, current) > 0

    /**
     * The local database version is turned into a string so the same per-part parsing applies to
     * both sides.
     */
    fun virusDbUpdateAvailable(remote: String): Boolean =
        remote.isNotEmpty() && compareVersion(remote, VirusDatabase.version().toString()) > 0

    // ============================================================
    // 3. 下载 APK
    // ============================================================
    fun downloadApk(ctx: Context, onResult: (success: Boolean) -> Unit) {
        // The work runs on a new thread, so onResult fires exactly once on that thread, with false
        // after any exception or non-2xx reply.
        Thread {
            var ok = false
            try {
                // This overwrites any earlier download at the same path, and installApk reads from
                // that path.
                val out = File(ctx.filesDir, APK_FILE)
                val conn = URL(APK_URL).openConnection() as HttpURLConnection
                conn.connectTimeout = 10000
                conn.readTimeout    = 60000
                conn.instanceFollowRedirects = true
                if (conn.responseCode in 200..299) {
                    conn.inputStream.use { ins ->
                        FileOutputStream(out).use { os ->
                            ins.copyTo(os)
                        }
                    }
                    // Even a complete download of 1000 bytes or less is reported as a failure.
                    ok = out.length() > 1000L
                }
            } catch (t: Throwable) {
                Log.e(TAG, "download apk failed", t)
            }
            onResult(ok)
        }.start()
    }

    // ============================================================
    // 4. 安装
    // ============================================================
    fun installApk(ctx: Context, onInstalled: (Boolean) -> Unit) {
        // A missing file reports false at once, on the caller's thread.
        val apk = File(ctx.filesDir, APK_FILE)
        if (!apk.exists()) { onInstalled(false); return }
        // The signer check runs before either install path, so a mismatched APK reaches neither
        // Shizuku nor the system installer.
        if (!matchesOwnSigner(ctx, apk)) {
            Log.e(TAG, "apk package or signature mismatch")
            onInstalled(false)
            return
        }

        // 4.1 Shizuku 静默安装：shell 读不到私有目录，APK 从标准输入送入
        if (ShizukuHelper.isGranted()) {
            Thread {
                // -S tells pm how many bytes to read from standard input, and execSync pipes the
                // file there. onInstalled runs on this new thread and is true only if the command
                // exits with 0 before the timeout.
                val ok = ShizukuHelper.execSync("pm install -r -S ${apk.length()}", input = apk)
                onInstalled(ok)
            }.start()
            // Returning here skips the system-installer fallback even when the Shizuku install
            // fails.
            return
        }

        // 4.2 回退：用 ACTION_VIEW Intent 让系统弹出安装确认框
        try {
            // The authority must match a FileProvider declared for the files directory, otherwise
            // getUriForFile throws and false is reported.
            val uri = FileProvider.getUriForFile(
                ctx, "${ctx.packageName}.fileprovider", apk
            )
            val i = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // NEW_TASK allows starting from a non-Activity context, and the read grant lets
                // the installer open the content URI.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            ctx.startActivity(i)
            onInstalled(true)   // 只代表弹窗出来了，真正是否安装成功要看用户确认
        } catch (t: Throwable) {
            Log.e(TAG, "install intent failed", t)
            onInstalled(false)
        }
    }

    /** 下载的 APK 必须与本应用同包名且签名证书一致 */
    @Suppress("DEPRECATION")
    private fun matchesOwnSigner(ctx: Context, apk: File): Boolean {
        return try {
            val pm = ctx.packageManager
            val archive = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNATURES)
                ?: return false
            // A different package name fails before any certificates are read.
            if (archive.packageName != ctx.packageName) return false
            val installed = pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNATURES)
            // Certificates are compared as sets of their character forms, so order doesn't matter.
            // An archive with no certificates fails even when the installed set is also empty.
            val a = archive.signatures?.map { it.toCharsString() }?.toSet().orEmpty()
            val b = installed.signatures?.map { it.toCharsString() }?.toSet().orEmpty()
            a.isNotEmpty() && a == b
        } catch (t: Throwable) {
            Log.e(TAG, "verify apk failed", t)
            false
        }
    }
}
