/*
 * Runs protection end to end with a Shizuku server that has granted. Packages are installed into
 * Robolectric's package manager with chosen permissions, flags and services, and protection is
 * started. Checks then cover which packages remain and which shell commands reached the server.
 * The server records each command and carries out `pm uninstall --user 0 P` by removing P, so
 * installed() reflects what the app uninstalled. Waits go through phone.idleUntil because the
 * app's work reports through the main looper.
 */
package com.welvetix

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import android.view.accessibility.AccessibilityEvent
import com.welvetix.stubs.Phone
import com.welvetix.stubs.ShizukuServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ProtectionTest {
    /**
     * The test keeps its own reference to the server so it can read the recorded commands
     * afterwards.
     */
    private val shizuku = ShizukuServer(true)

    @get:Rule
    val phone = Phone(shizuku)

    private val pm = RuntimeEnvironment.getApplication().packageManager
    private val overlay = "android.permission.SYSTEM_ALERT_WINDOW"
    private val access = "android.permission.BIND_ACCESSIBILITY_SERVICE"

    /**
     * Flags go to ApplicationInfo, where FLAG_SYSTEM marks a system app. A given service
     * permission becomes one ServiceInfo named "$pkg.S" guarded by that permission.
     */
    private fun install(pkg: String, vararg perms: String, flags: Int = 0, service: String? = null) = shadowOf(pm).installPackage(PackageInfo().apply {
        packageName = pkg
        requestedPermissions = arrayOf(*perms)
        applicationInfo = ApplicationInfo().apply { packageName = pkg; this.flags = flags }
        services = listOfNotNull(service).map { ServiceInfo().apply { packageName = pkg; name = "$pkg.S"; permission = it } }.toTypedArray()
    })

    private fun installed() = pm.getInstalledPackages(0).map { it.packageName }

    private fun event(type: Int, pkg: String) = AccessibilityEvent(type).apply { packageName = pkg }

    @Test
    fun scanNeutralizesThreats() {
        // It requests both overlay and accessibility, and no list exempts it.
        install("com.example.both", overlay, access)
        install("com.example.black")
        install("com.example.trojan")                 // named by the DB's pkg: rule
        install("com.example.spyware")                // keyword only
        // It has the same permissions as com.example.both but is whitelisted below, so it must
        // survive.
        install("com.example.white", overlay, access)
        // The system flag keeps it even with both permissions.
        install("com.example.system", overlay, access, flags = ApplicationInfo.FLAG_SYSTEM)
        val controller = phone.launch()
        val activity = controller.get()
        activity.type(R.id.etBlack, "com.example.black")
        activity.click(R.id.btnAddBlack)
        activity.type(R.id.etWhite, "com.example.white")
        activity.click(R.id.btnAddWhite)

        activity.click(R.id.btnToggle)
        phone.runServices()
        val threats = listOf("com.example.both", "com.example.black", "com.example.trojan")
        // The count reaches 3 once each threat has been handled.
        phone.idleUntil { PreferenceManager.getKillCount(activity) == 3 }
        assertTrue(threats.none { it in installed() })
        // A keyword hit alone does not remove spyware, and neither the whitelisted app nor the
        // system app is touched.
        assertTrue(installed().containsAll(listOf("com.example.spyware", "com.example.white", "com.example.system")))
        for (p in threats) {
            // Filtering on the trailing " $p" picks each threat's commands: stop, clear data,
            // disable, then uninstall, in that order and once each.
            assertEquals(listOf("am force-stop $p", "pm clear --user 0 $p", "pm disable-user --user 0 $p", "pm uninstall --user 0 $p"),
                shizuku.commands.filter { it.endsWith(" $p") })
        }
        controller.pause().resume()
        assertEquals(activity.getString(R.string.kill_count) + 3, activity.text(R.id.tvKill))
    }

    @Test
    fun accessibilityHandsForegroundAppToScan() {
        install("com.example.game")
        val activity = phone.launch().get()
        activity.click(R.id.btnToggle)
        phone.runServices()
        // The accessibility service is set up directly and fed a window-state event for the
        // foreground game.
        Robolectric.setupService(TerminatorAccessibilityService::class.java)
            .onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.game"))
        // The service's log line for the game shows that the running service took the hand-off.
        phone.idleUntil { ShadowLog.getLogsForTag(TerminatorService.TAG).any { it.msg == "full-screen overlay detected: com.example.game" } }
        // The pending package is cleared once it is taken, and the game stays installed because
        // nothing marks it as a threat.
        assertNull(TerminatorService.pendingFullScreenPkg)
        assertTrue("com.example.game" in installed())
    }

    @Test
    fun accessibilityEventRules() {
        install("com.example.plain")
        // It requests the overlay permission and declares a service guarded by
        // BIND_ACCESSIBILITY_SERVICE, without requesting that permission.
        install("com.example.abuser", overlay, service = access)
        val service = Robolectric.setupService(TerminatorAccessibilityService::class.java)
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.plain"))
        // While protection is stopped, events set no pending package.
        assertNull("stopped", TerminatorService.pendingFullScreenPkg)

        // The flag is set directly and no service is started, so the pending package stays for the
        // test to read.
        PreferenceManager.setRunning(service, true)
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, service.packageName))
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "com.example.plain"))
        // Events from this app itself and from a package without threat traits are ignored.
        assertNull(TerminatorService.pendingFullScreenPkg)
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "com.example.abuser"))
        assertEquals("com.example.abuser", TerminatorService.pendingFullScreenPkg)
    }
}
