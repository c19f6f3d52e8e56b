/*
 * Stand-in for the Shizuku server (the Shizuku app on a phone), a host program that is not
 * rebuilt: a plain binder for the real dev.rikka.shizuku API, handed in through
 * Shizuku.onBinderReceived as the Shizuku app does through ShizukuProvider. It grants or not as it
 * was set up, records permission requests, commands and what each command read on its input, and
 * carries out `pm uninstall --user 0 P` on Robolectric's package manager; other commands exit 0.
 * answer() gives the user's answer to a permission request, as the Shizuku app's confirmation
 * does. IShizukuService.Default answers what the app never calls.
 */
package com.welvetix.stubs

import android.content.pm.PackageManager
import android.os.Bundle
import android.os.IBinder
import android.os.ParcelFileDescriptor
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rikka.shizuku.ShizukuApiConstants
import java.io.File

class ShizukuServer(private val granted: Boolean) :
    IShizukuService.Stub(), IShizukuService by IShizukuService.Default() {

    val permissionRequests = mutableListOf<Int>()
    val commands = mutableListOf<String>()
    val inputs = mutableMapOf<String, File>()
    private var application: IShizukuApplication? = null

    override fun asBinder(): IBinder = this

    override fun attachApplication(application: IShizukuApplication, packageName: String?) {
        this.application = application
        application.bindApplication(Bundle().apply {
            putInt(ShizukuApiConstants.ATTACH_REPLY_SERVER_VERSION, ShizukuApiConstants.SERVER_VERSION)
            putBoolean(ShizukuApiConstants.ATTACH_REPLY_PERMISSION_GRANTED, granted)
        })
    }

    override fun checkSelfPermission() = granted

    override fun requestPermission(requestCode: Int) {
        permissionRequests += requestCode
    }

    fun answer(allowed: Boolean) {
        application!!.dispatchRequestPermissionResult(permissionRequests.last(), Bundle().apply {
            putBoolean(ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED, allowed)
        })
    }

    override fun newProcess(cmd: Array<String>, env: Array<String>?, dir: String?): IRemoteProcess {
        val command = cmd.last()
        commands += command
        val uninstall = Regex("""pm uninstall --user 0 (\S+)""").matchEntire(command)
        val input = File.createTempFile("stdin", null).apply { deleteOnExit() }
        inputs[command] = input
        return Process(if (uninstall == null) 0 else uninstall(uninstall.groupValues[1]), input)
    }

    private fun uninstall(pkg: String): Int {
        val pm = RuntimeEnvironment.getApplication().packageManager
        try {
            pm.getPackageInfo(pkg, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            return 1
        }
        shadowOf(pm).removePackage(pkg)
        return 0
    }

    private class Process(private val exit: Int, private val input: File) :
        IRemoteProcess.Stub(), IRemoteProcess by IRemoteProcess.Default() {
        override fun asBinder(): IBinder = this
        override fun waitForTimeout(timeout: Long, unit: String?) = true
        override fun exitValue() = exit
        override fun getOutputStream(): ParcelFileDescriptor =
            ParcelFileDescriptor.open(input, ParcelFileDescriptor.MODE_WRITE_ONLY)
        override fun destroy() {}
    }
}
