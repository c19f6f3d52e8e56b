package com.welvetix

import android.content.Context
import android.content.pm.PackageManager
import rikka.shizuku.Shizuku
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

    /** 同步执行命令（静默）：返回退出码是否为 0，默认超时 20s */
    fun execSync(command: String, timeoutMs: Long = 20_000): Boolean {
        return try {
            val args = arrayOf("sh", "-c", command)
            val process = Shizuku.newProcess(args, null, "")
            if (process === null) return false
            process.waitForTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            val ok = process.exitValue() == 0
            process.destroy()
            ok
        } catch (t: Throwable) {
            t.printStackTrace()
            false
        }
    }

    const val REQUEST_CODE = 10000
}
