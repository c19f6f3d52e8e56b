/*
 * Watches window events from other apps while the running flag is set and records a suspect
 * package in TerminatorService.pendingFullScreenPkg. A package becomes suspect when it changes the
 * window state. It also becomes suspect when, on any of the three window events, it requests the
 * overlay permission and declares a service guarded by the accessibility binding permission. Each
 * match overwrites the earlier value, so only the latest one is kept.
 */
package com.welvetix

import android.accessibilityservice.AccessibilityService
import android.content.pm.PackageManager
import android.view.accessibility.AccessibilityEvent

/**
 * 检测「广告/骚扰/引流/霸占」类 App 弹全屏广告行为。
 * 策略：窗口相关事件的来源包不是主 App 时，
 * 页面切换或疑似滥用权限的 App 会被记为可疑全屏 App。
 */
class TerminatorAccessibilityService : AccessibilityService() {

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        // This is checked first, so no package lookups happen while stopped.
        if (!PreferenceManager.isRunning(this)) return

        when (event.eventType) {
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED,
            AccessibilityEvent.TYPE_WINDOWS_CHANGED,
            AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED -> {
                // Events with no source package, and this app's own windows, are dropped.
                val visibleApp = event.packageName?.toString() ?: return
                if (visibleApp == packageName) return

                // ===== 路径 1: 窗口状态变化 =====
                if (event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                    // 窗口状态变化 = 页面切换，记下这个前台 app
                    TerminatorService.pendingFullScreenPkg = visibleApp
                }

                // ===== 路径 2: 来源包申请了悬浮窗权限且带无障碍服务 =====
                if (looksLikeAbuser(visibleApp)) {
                    // Window and content changes can also set the package here, not only state
                    // changes.
                    TerminatorService.pendingFullScreenPkg = visibleApp
                }
            }
        }
    }

    override fun onInterrupt() {}

    /**
     * 简单启发式：
     * - 申请了悬浮窗权限，且带有受无障碍绑定权限保护的服务 => 可疑
     */
    private fun looksLikeAbuser(pkg: String): Boolean {
        // Any lookup failure, such as an unknown package, counts as not suspect.
        return try {
            val pi = packageManager.getPackageInfo(pkg,
                PackageManager.GET_PERMISSIONS or PackageManager.GET_SERVICES)
            val perms = pi.requestedPermissions ?: return false
            val hasOverlay = perms.contains("android.permission.SYSTEM_ALERT_WINDOW")
            val hasAccessibility = pi.services.orEmpty().any { it.permission == "android.permission.BIND_ACCESSIBILITY_SERVICE" }
            hasOverlay && hasAccessibility
        } catch (t: Throwable) { false }
    }
}
