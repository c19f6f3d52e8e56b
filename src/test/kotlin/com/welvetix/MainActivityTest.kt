/*
 * Tests MainActivity under Robolectric through the Phone rule. Before each test, Phone starts the
 * file server on stubs/www and hands in a Shizuku binder; launch() runs the main looper until the
 * startup work for announcements, the database hot update and the update check has reported on
 * screen. Each test taps views and reads text through the Views.kt helpers. It then checks screen
 * text, dialogs found by title, toasts, started activities or services, and stored preferences.
 * Results that depend on the network come from the served files, so stopping phone.files or moving
 * its root changes what the app receives.
 */
package com.welvetix

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.TextView
import com.welvetix.stubs.Phone
import com.welvetix.stubs.ShizukuServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Phone(null) starts every test with no Shizuku server; tests that need one swap it in later
     * with handIn.
     */
    @get:Rule
    val phone = Phone(null)

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * This is the expected announcement text after sorting by number. tvNotice shows it after a
     * "公告：" prefix, and the dialog shows it as is.
     */
    private val notice = "【公告1】欢迎使用，开启防护后自动巡查\n【公告2】终结模式需要先授权 Shizuku\n【公告3】病毒库每周更新，请保持联网"

    /**
     * Dialogs pile up during a test, so this reads the newest one with that title; last() throws
     * if none was shown.
     */
    private fun message(title: String) = shadowOf(dialogs(title).last()).message.toString()

    @Test
    fun launch() {
        val activity = phone.launch().get()

        // With no Shizuku server the mode reads normal. Protection is stopped, the kill count
        // label ends in 0, and both lists show "（空）".
        assertEquals(activity.getString(R.string.mode_normal), activity.text(R.id.tvMode))
        assertEquals(activity.getString(R.string.status_stopped), activity.text(R.id.tvStatus))
        assertEquals(activity.getString(R.string.kill_count) + 0, activity.text(R.id.tvKill))
        assertEquals("（空）", activity.text(R.id.tvWhiteList))
        assertEquals("（空）", activity.text(R.id.tvBlackList))
        // announcements sorted, DB hot-updated to the zip's version, both update dialogs
        assertEquals("公告：\n$notice", activity.text(R.id.tvNotice))
        assertEquals(notice, message("公告"))
        assertEquals("病毒库版本：5（已加载远程库）", activity.text(R.id.tvVdb))
        // The served version file names software 2.2 and database 6, while the app is 2.1.
        assertEquals("发现新版本 2.2（当前 2.1），请及时更新", message("软件有更新"))
        // the update check and the hot update run side by side: the dialog names the built-in or the new version
        assertTrue(Regex("发现新病毒库 6（当前 v[15]），可直接热更新").matches(message("病毒库有更新")))

        activity.type(R.id.etWhite, "com.example.good")
        activity.click(R.id.btnAddWhite)
        assertEquals("com.example.good", activity.text(R.id.tvWhiteList))
        val log = activity.findViewById<TextView>(R.id.tvLog)
        val newest = log.lineCount - 2   // the last line is the empty one after the newest message
        // The log must have scrolled so the whole newest line lies between scrollY and scrollY
        // plus the view height.
        assertTrue("the newest message is in view", log.layout.getLineTop(newest) >= log.scrollY
            && log.layout.getLineBottom(newest) <= log.scrollY + log.height)
    }

    @Test
    fun noDialogOnAClosedScreen() {
        // The activity is destroyed before its startup work reports. The wait still passes once
        // that work writes to the views, and after it no dialog may have been shown for the dead
        // screen.
        val closed = Robolectric.buildActivity(MainActivity::class.java).create().destroy().get()
        phone.idleUntilStarted(closed)
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
    }

    @Test
    fun startAndStopProtection() {
        val activity = phone.launch().get()
        // The tap only asks Android to start a service; runServices creates and starts it before
        // the running flag and the single notification are checked.
        activity.click(R.id.btnToggle)
        phone.runServices()
        assertTrue(PreferenceManager.isRunning(activity))
        val shown = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications
        // The notification text names normal mode because no Shizuku server was handed in.
        assertEquals("普通模式运行中，检测悬浮窗/无障碍滥用", shown.single().extras.getString(Notification.EXTRA_TEXT))
        assertEquals(activity.getString(R.string.btn_stop), activity.text(R.id.btnToggle))
        assertEquals(activity.getString(R.string.status_running), activity.text(R.id.tvStatus))

        // A second tap asks for the service to stop, and runServices destroys it.
        activity.click(R.id.btnToggle)
        phone.runServices()
        assertFalse(PreferenceManager.isRunning(activity))
        assertEquals(activity.getString(R.string.btn_start), activity.text(R.id.btnToggle))
        assertEquals(activity.getString(R.string.status_stopped), activity.text(R.id.tvStatus))
    }

    @Test
    fun terminationModeWithoutGrantStartsNothing() {
        // A server that has not granted is enough for the mode to read termination, yet starting
        // only toasts and starts no service.
        phone.handIn(ShizukuServer(false))
        val activity = phone.launch().get()
        assertEquals(activity.getString(R.string.mode_termination), activity.text(R.id.tvMode))
        activity.click(R.id.btnToggle)
        assertEquals("终结模式需要先授权 Shizuku", ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(activity.application).allStartedServices.isEmpty())
        assertFalse(PreferenceManager.isRunning(activity))
    }

    @Test
    fun announcements() {
        val activity = phone.launch().get()
        activity.click(R.id.btnNotice)
        // The launch already showed one 公告 dialog, so a count of 2 means the tap's reload has
        // finished.
        phone.idleUntil { dialogs("公告").size == 2 }
        assertEquals("公告：\n$notice", activity.text(R.id.tvNotice))
        assertEquals(notice, message("公告"))

        // With the file server stopped, the reload fails, and both the view and the third dialog
        // fall back to "（暂无公告）".
        phone.files.stop()
        activity.click(R.id.btnNotice)
        phone.idleUntil { dialogs("公告").size == 3 }
        assertEquals("公告：\n（暂无公告）", activity.text(R.id.tvNotice))
        assertEquals("（暂无公告）", message("公告"))
    }

    @Test
    fun updateCheck() {
        val activity = phone.launch().get()
        activity.click(R.id.btnCheckUpdate)
        // Each check shows both update dialogs again, so each count reaches 2.
        phone.idleUntil { dialogs("软件有更新").size == 2 && dialogs("病毒库有更新").size == 2 }

        // FileServer maps a request to root plus host plus path, so this file answers the app's
        // version request on updates.example. It names the same software and database versions the
        // app already has.
        tmp.newFolder("updates.example", "app").resolve("version.txt").writeText("2.1\n5\n")
        phone.files.root = tmp.root
        activity.click(R.id.btnCheckUpdate)
        phone.idleUntil { activity.text(R.id.tvLog).contains("远程版本：软件 2.1，病毒库 5") }
        assertTrue(activity.text(R.id.tvLog).contains("软件已是最新（当前 2.1）"))
        assertTrue(activity.text(R.id.tvLog).contains("病毒库已是最新（当前 v5）"))
        // Equal versions add no new update dialog, so the count stays at 2.
        assertEquals(2, dialogs("软件有更新").size)

        phone.files.stop()
        activity.click(R.id.btnCheckUpdate)
        // With the server stopped, the check fails, and the wait ends on the failure log line.
        phone.idleUntil { activity.text(R.id.tvLog).contains("检查更新失败（网络或文件异常）") }
        assertEquals("检查更新失败", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun whiteAndBlackLists() {
        val activity = phone.launch().get()
        // Tapping add with an empty field adds nothing.
        activity.click(R.id.btnAddWhite)
        assertTrue(PreferenceManager.whitelist(activity).isEmpty())
        for ((field, button) in listOf(R.id.etWhite to R.id.btnAddWhite, R.id.etBlack to R.id.btnAddBlack)) {
            // The spaces around the package are trimmed before storing, and the same package goes
            // into both lists.
            activity.type(field, " com.example.both ")
            activity.click(button)
        }
        assertEquals("com.example.both", activity.text(R.id.tvBlackList))
        // The whitelist wins, so a package on both lists is not a threat.
        assertFalse(AppScanner.isThreat(activity, "com.example.both"))

        activity.click(R.id.tvWhiteList)
        // Tapping a list opens a removal dialog, and clicking item 0 removes its only entry.
        shadowOf(dialogs("移除白名单（点击要移除的包）").last()).clickOnItem(0)
        assertEquals("（空）", activity.text(R.id.tvWhiteList))
        // With only the blacklist entry left, the package becomes a threat.
        assertTrue(AppScanner.isThreat(activity, "com.example.both"))

        activity.click(R.id.tvBlackList)
        shadowOf(dialogs("移除黑名单（点击要移除的包）").last()).clickOnItem(0)
        assertEquals("（空）", activity.text(R.id.tvBlackList))
        // With both lists empty, this package, which nothing here installs, is no longer a threat.
        assertFalse(AppScanner.isThreat(activity, "com.example.both"))
    }

    @Test
    fun shizuku() {
        val asked = ShizukuServer(false)
        phone.handIn(asked)
        val activity = phone.launch().get()
        // A server that has not granted makes launch request permission exactly once, with
        // ShizukuHelper.REQUEST_CODE.
        assertEquals(listOf(ShizukuHelper.REQUEST_CODE), asked.permissionRequests)
        // answer() delivers the refusal for the last request code, and the app logs it and stays
        // in normal mode.
        asked.answer(allowed = false)
        phone.idleUntil { activity.text(R.id.tvLog).contains("Shizuku 授权被拒绝，使用普通模式") }
        assertFalse(PreferenceManager.isTerminationMode(activity))

        // With no binder, the Shizuku button switches the mode text to no_shizuku.
        phone.handIn(null)
        activity.click(R.id.btnShizuku)
        assertEquals(activity.getString(R.string.no_shizuku), activity.text(R.id.tvMode))

        phone.handIn(ShizukuServer(true))
        activity.click(R.id.btnShizuku)
        assertTrue(activity.text(R.id.tvLog).contains("Shizuku 已授权"))
    }

    @Test
    fun deviceAdmin() {
        val activity = phone.launch().get()
        // The admin component the request must name is AdminReceiver in this app.
        val admin = ComponentName(activity, AdminReceiver::class.java)
        activity.click(R.id.btnAdmin)
        val asked = shadowOf(activity).nextStartedActivity
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, asked.action)
        assertEquals(admin, asked.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ComponentName::class.java))

        // Once the admin is active, the same button only toasts and starts nothing that is
        // checked.
        shadowOf(activity.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(admin)
        activity.click(R.id.btnAdmin)
        assertEquals("设备管理器已启用", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun systemScreens() {
        val activity = phone.launch().get()
        // Launch asks for the notification permission at runtime.
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions)
        activity.click(R.id.btnAccess)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        activity.click(R.id.btnStorage)
        val storage: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, storage.action)
        // The all-files-access screen is opened for this app's own package through a package: URI.
        assertEquals(Uri.parse("package:com.welvetix"), storage.data)
    }
}
