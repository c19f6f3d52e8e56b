/*
 * What the phone does around the app that Robolectric leaves to the caller: starts the file
 * server and hands in the Shizuku server before the app runs, starts and stops the services that
 * the app asks Android for, runs the main looper while the app's threads work, and clears bdk and
 * zjzsd.apk on shared storage, where other apps write.
 */
package com.welvetix.stubs

import android.app.Service
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.widget.TextView
import com.welvetix.MainActivity
import com.welvetix.R
import com.welvetix.TerminatorService
import moe.shizuku.api.BinderContainer
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import rikka.shizuku.Shizuku
import java.io.File

class Phone(private val shizuku: ShizukuServer?) : ExternalResource() {
    val files = FileServer(File("stubs/www"))
    private val services = mutableMapOf<String, ServiceController<Service>>()

    override fun before() {
        clearStorage()
        files.start()
        handIn(shizuku)
    }

    override fun after() {
        services.values.forEach { it.destroy() }
        files.stop()
        TerminatorService.pendingFullScreenPkg = null
        clearStorage()
    }

    private fun clearStorage() {
        File("/storage/emulated/0/bdk").deleteRecursively()
        File("/storage/emulated/0/zjzsd.apk").delete()
    }

    /** Hands in a Shizuku server, or none, as the Shizuku app does through ShizukuProvider. */
    fun handIn(server: ShizukuServer?) {
        val app = RuntimeEnvironment.getApplication()
        // ShizukuProvider ignores a binder while it holds a live one: the last one goes first.
        Shizuku.onBinderReceived(null, app.packageName)
        // The client keeps the last grant it was told of; with none, a server that has not granted resets it.
        app.contentResolver.call(Uri.parse("content://${app.packageName}.shizuku"), "sendBinder", null,
            Bundle().apply {
                putParcelable("moe.shizuku.privileged.api.intent.extra.BINDER", BinderContainer(server ?: ShizukuServer(false)))
            })
        if (server == null) Shizuku.onBinderReceived(null, app.packageName)
    }

    /** Opens MainActivity and runs the main looper until the work that onCreate starts has reported. */
    fun launch(): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idleUntilStarted(controller.get())
        return controller
    }

    /** Runs the main looper until the work that the activity's onCreate started has reported. */
    fun idleUntilStarted(activity: MainActivity) {
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        idleUntil {
            !text(R.id.tvNotice).contains("加载中") && text(R.id.tvLog).contains("病毒库已尝试热更新")
                && (text(R.id.tvLog).contains("远程版本") || text(R.id.tvLog).contains("检查更新失败"))
        }
    }

    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "the app did not finish in time" }
            Thread.sleep(20)
        }
    }

    /** Creates and starts each service that the app asked Android to start; destroys each one it stopped. */
    @Suppress("UNCHECKED_CAST")
    fun runServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: break
            val name = intent.component!!.className
            services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }.startCommand(0, 1)
        }
        while (true) {
            val intent = app.nextStoppedService ?: break
            services.remove(intent.component!!.className)?.destroy()
        }
    }
}
