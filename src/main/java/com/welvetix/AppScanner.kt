/*
 * Scores installed apps by the dangerous permissions they request and by a package-name keyword
 * match. Packages on the custom list or the blacklist count as threats outright, and a flagged app
 * can be removed through Shizuku or root shell commands. scanAll and isThreat apply the same
 * scoring against VirusDatabase.SCORE_THRESHOLD and read whitelist and blacklist state through
 * PreferenceManager. neutralize runs force-stop, clear and disable before uninstalling. Shell
 * commands go through Shizuku when it is granted and through su otherwise.
 */
package com.welvetix

import android.content.Context
import android.content.pm.PackageManager

/**
 * 扫描已安装应用。命中判定：
 *  1) 包名在自选表中 → 恶意（白名单的除外）
 *  2) 黑名单中的包名 → 恶意（白名单的除外）
 *  3) 否则：危险权限命中数 + 包名关键字命中 >=2 → 可疑
 * 白名单中的包名永远判定为良性。
 */
object AppScanner {

    data class AppInfo(
        val pkg: String,
        val label: String,
        val hasOverlay: Boolean,
        val hasAccess: Boolean,
        val isSystem: Boolean
    )

    /**
     * Returns only packages that reach the threshold, leaving out this app and whitelisted ones.
     * The overlay and accessibility flags are only recorded for display and never change the
     * score.
     */
    fun scanAll(ctx: Context): List<AppInfo> {
        val pm = ctx.packageManager
        val out = mutableListOf<AppInfo>()
        @Suppress("DEPRECATION")
        val packages = pm.getInstalledPackages(
            PackageManager.GET_PERMISSIONS or PackageManager.GET_ACTIVITIES or PackageManager.GET_SERVICES
        )

        for (pi in packages) {
            val pkg = pi.packageName
            if (pkg == ctx.packageName) continue

            // 白名单要生效：永远不扫描白名单应用
            if (PreferenceManager.isWhitelisted(ctx, pkg)) continue

            val requested = pi.requestedPermissions ?: emptyArray()
            var score = 0
            var hasOverlay = false
            var hasAccess = false
            for (perm in requested) {
                if (VirusDatabase.dangerousPermHit(perm)) score++
                if (perm == "android.permission.SYSTEM_ALERT_WINDOW") hasOverlay = true
                if (perm == "android.permission.BIND_ACCESSIBILITY_SERVICE") hasAccess = true
            }
            if (VirusDatabase.isKeywordHit(pkg)) score++

            // 命中自选表 或 黑名单 → 直接判恶意
            if (VirusDatabase.customPkgHit(pkg) || PreferenceManager.isBlacklisted(ctx, pkg)) score = Int.MAX_VALUE

            if (score < VirusDatabase.SCORE_THRESHOLD) continue

            // If the label can't be loaded, the package name is used as the label instead.
            val label = runCatching {
                pm.getApplicationInfo(pkg, 0).loadLabel(pm).toString()
            }.getOrNull() ?: pkg
            val isSystem = (pi.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0

            out.add(AppInfo(pkg, label, hasOverlay, hasAccess, isSystem))
        }
        return out
    }

    /**
     * The whitelist is checked before the blacklist, so it wins. A package that can't be looked up
     * returns false even when it is on the custom list, because customPkgHit is reached only after
     * getPackageInfo succeeds.
     */
    fun isThreat(ctx: Context, pkg: String): Boolean {
        if (pkg == ctx.packageName) return false
        if (PreferenceManager.isWhitelisted(ctx, pkg)) return false
        if (PreferenceManager.isBlacklisted(ctx, pkg)) return true

        val pm = ctx.packageManager
        val pi = runCatching {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS)
        }.getOrNull() ?: return false

        var score = 0
        pi.requestedPermissions?.forEach { if (VirusDatabase.dangerousPermHit(it)) score++ }
        if (VirusDatabase.isKeywordHit(pkg)) score++
        if (VirusDatabase.customPkgHit(pkg)) return true
        return score >= VirusDatabase.SCORE_THRESHOLD
    }

    /** 中和：force-stop、清数据、禁用、卸载 */
    fun neutralize(ctx: Context, pkg: String): Boolean {
        // The exit results of these three commands are ignored. Only the uninstall decides the
        // return value and whether a kill is counted.
        runCmd("am force-stop $pkg")
        runCmd("pm clear --user 0 $pkg")
        runCmd("pm disable-user --user 0 $pkg")
        val ok = uninstall(ctx, pkg)
        if (ok) PreferenceManager.addKill(ctx)
        return ok
    }

    private fun runCmd(cmd: String) {
        if (ShizukuHelper.isGranted())
            ShizukuHelper.execSync(cmd)
        else
            runRoot(cmd)
    }

    /**
     * Shizuku is tried first when it is granted. If Shizuku returns false or is not granted, the
     * command falls back to su.
     */
    private fun uninstall(ctx: Context, pkg: String): Boolean {
        val cmd = "pm uninstall --user 0 $pkg"
        var ok = false
        if (ShizukuHelper.isGranted()) {
            ok = ShizukuHelper.execSync(cmd)
        }
        // Shizuku 不可用或失败时回退到 root
        if (!ok) {
            ok = runRoot(cmd)
        }
        return ok
    }

    /**
     * Succeeds only on exit code 0. Any exception, such as a missing su binary, gives false.
     * waitFor blocks the calling thread until the command ends.
     */
    private fun runRoot(cmd: String): Boolean = try {
        val p = Runtime.getRuntime().exec(arrayOf("su", "-c", cmd))
        p.waitFor() == 0
    } catch (_: Throwable) { false }
}
