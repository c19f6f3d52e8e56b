package com.welvetix

import android.content.Context
import android.content.pm.PackageManager
import rikka.shizuku.Shizuku
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Shizuku 权限申请与命令执行 helper。
 */
object ShizukuHelper {

    /** 检查 Shizuku binder 是否可用 */
    fun isShizukuInstalled(): Boolean {
        return Shizuku.pingBinder()
    }

    /** 检查 Shizuku 是否已授权 */
    fun isGranted(): Boolean {
        return try {
            Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
        } catch (t: Throwable) { false }
    }

    /** 向 Shizuku 申请权限 */
    fun requestPermission(ctx: Context) {
        try {
            Shizuku.requestPermission(REQUEST_CODE)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /** 同步执行命令（静默）：返回退出码是否为 0，默认超时 20s；input 非空时作为标准输入送入 */
    fun execSync(command: String, timeoutMs: Long = 20_000, input: File? = null): Boolean {
        return try {
            val args = arrayOf("sh", "-c", command)
            val process = Shizuku.newProcess(args, null, "")
            if (process === null) return false
            input?.inputStream()?.use { ins -> process.outputStream.use { ins.copyTo(it) } }
            // A command still running at the timeout counts as failed and is destroyed below.
            val ok = process.waitForTimeout(timeoutMs, TimeUnit.MILLISECONDS) && process.exitValue() == 0
            process.destroy()
            ok
        } catch (t: Throwable) {
            t.printStackTrace()
            false
        }
    }

    const val REQUEST_CODE = 10000
}
