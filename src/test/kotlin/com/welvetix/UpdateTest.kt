/*
 * Tests the virus database hot update and the app's own download and install against served files.
 * The APK lands at filesDir/zjzsd.apk, and Robolectric's package manager is told what archive info
 * that path yields, so the signature check can be steered. A matching signature installs through
 * Shizuku's pm install or the system installer, and a mismatch logs failure. Files placed on
 * shared storage must be neither loaded nor written.
 */
package com.welvetix

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import com.welvetix.stubs.Phone
import com.welvetix.stubs.ShizukuServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule
    val phone = Phone(null)

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * archiveSignedWith registers archive info for exactly this path, so the download must land
     * here.
     */
    private val apk = File(RuntimeEnvironment.getApplication().filesDir, "zjzsd.apk").path

    private fun log(activity: MainActivity) = activity.text(R.id.tvLog)

    /**
     * Signature(String) reads the string as hex, so "0102" and "0304" are two distinct signatures.
     */
    private fun archiveSignedWith(sig: String) = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        .setPackageArchiveInfo(apk, PackageInfo().apply { packageName = "com.welvetix"; signatures = arrayOf(Signature(sig)) })

    /** Taps 下载更新 in the newest software-update dialog and waits for the install's outcome. */
    private fun downloadUpdate(activity: MainActivity) {
        // This counts the outcome lines already logged, so a second download waits for a new one
        // instead of matching an old one.
        val done = Regex("安装流程已启动|安装失败").findAll(log(activity)).count()
        dialogs("软件有更新").last().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        phone.idleUntil { Regex("安装流程已启动|安装失败").findAll(log(activity)).count() > done }
    }

    @Test
    fun virusDatabaseHotUpdate() {
        // The server is stopped before launch, so the startup hot update fails and the trojan rule
        // is not loaded.
        phone.files.stop()
        val activity = phone.launch().get()
        assertFalse(VirusDatabase.customPkgHit("com.example.trojan"))

        phone.files.start()
        activity.click(R.id.btnUpdateDb)
        phone.idleUntil { log(activity).contains("病毒库热更新成功，当前 v5") }
        assertEquals("病毒库版本：5（已加载远程库）", activity.text(R.id.tvVdb))
        assertTrue(VirusDatabase.customPkgHit("com.example.trojan"))
        assertTrue(VirusDatabase.isKeywordHit("com.example.bitminer"))
        assertTrue(VirusDatabase.dangerousPermHit("android.permission.READ_SMS"))

        // A failed update keeps the loaded rules and the shown version.
        phone.files.stop()
        activity.click(R.id.btnUpdateDb)
        phone.idleUntil { log(activity).contains("病毒库更新失败，仍使用当前规则") }
        assertTrue(VirusDatabase.customPkgHit("com.example.trojan"))
        assertEquals("病毒库版本：5（已加载远程库）", activity.text(R.id.tvVdb))
    }

    @Test
    fun virusDatabaseRules() {
        val ctx = RuntimeEnvironment.getApplication()
        // This writes bdk.zip with version.txt and rules.txt, plus an optional entry of the given
        // name holding "x". The zip sits where FileServer answers the database URL.
        fun serve(version: String, rules: String, extra: String? = null) {
            val zip = File(tmp.root, "updates.example/sldownloadbdk/bdk.zip").apply { parentFile.mkdirs() }
            ZipOutputStream(zip.outputStream()).use { z ->
                for ((name, text) in listOfNotNull("version.txt" to version, "rules.txt" to rules, extra?.to("x"))) {
                    z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()); z.closeEntry()
                }
            }
            phone.files.root = tmp.root
        }
        // Shared storage gets a higher version, 9, and a pkg rule; init must ignore both.
        File("/storage/emulated/0/bdk").apply { mkdirs() }.resolve("version.txt").writeText("9")
        File("/storage/emulated/0/bdk/rules.txt").writeText("pkg:com.example.good\n")
        VirusDatabase.init(ctx)
        assertFalse("rules on shared storage are not loaded", VirusDatabase.customPkgHit("com.example.good"))
        serve("3", "pkg:com.example.x\nkw:MINER\n")
        assertTrue(VirusDatabase.update(ctx))
        assertEquals(3, VirusDatabase.version())
        // The kw rule MINER matches the lowercase goldminer, while ads matches nothing.
        assertTrue(VirusDatabase.isKeywordHit("com.example.goldminer"))
        assertFalse(VirusDatabase.isKeywordHit("com.example.ads"))
        assertTrue("no perm: lines keep the current ones", VirusDatabase.dangerousPermHit("android.permission.SYSTEM_ALERT_WINDOW"))

        // Version 2 is below the loaded 3. The extra entry's ../ path points outside the folder
        // the zip unpacks into.
        serve("2", "pkg:com.example.y\n", extra = "../escape.txt")
        assertTrue(VirusDatabase.update(ctx))
        assertEquals("the version only rises", 3, VirusDatabase.version())
        assertTrue("no kw: lines keep the current ones", VirusDatabase.isKeywordHit("com.example.goldminer"))
        assertTrue(VirusDatabase.customPkgHit("com.example.y"))
        // No escape.txt may appear in filesDir after the update.
        assertFalse(File(ctx.filesDir, "escape.txt").exists())
    }

    @Test
    fun downloadAndInstallThroughShizuku() {
        val shizuku = ShizukuServer(true)
        phone.handIn(shizuku)
        val activity = phone.launch().get()
        // The installed app's signature is set, and each archive is compared against it.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo("com.welvetix").signatures = arrayOf(Signature("0102"))
        archiveSignedWith("0304")
        downloadUpdate(activity)
        // The download completes, and only the signature mismatch makes the install fail.
        assertTrue(File(apk).length() > 1000)
        assertTrue(log(activity).contains("安装失败，请手动安装"))

        archiveSignedWith("0102")
        activity.click(R.id.btnCheckUpdate)
        phone.idleUntil { dialogs("软件有更新").size == 2 }
        downloadUpdate(activity)
        assertTrue(log(activity).contains("安装流程已启动"))
        // The install command carries the file size. The bytes the server read on that command's
        // input must equal the checked file.
        val input = shizuku.inputs.getValue("pm install -r -S ${File(apk).length()}")
        assertTrue("the checked file is what is installed", input.readBytes().contentEquals(File(apk).readBytes()))
        assertFalse(File("/storage/emulated/0/zjzsd.apk").exists())
    }

    @Test
    fun installWithoutShizukuOpensInstaller() {
        val activity = phone.launch().get()
        shadowOf(activity.packageManager).getInternalMutablePackageInfo("com.welvetix").signatures = arrayOf(Signature("0102"))
        archiveSignedWith("0102")
        downloadUpdate(activity)
        assertTrue(log(activity).contains("安装流程已启动"))
        val installer = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // Without Shizuku, the system installer is opened on a FileProvider content URI for the
        // downloaded file.
        assertEquals("content://com.welvetix.fileprovider/update/zjzsd.apk", installer.data.toString())
    }
}
