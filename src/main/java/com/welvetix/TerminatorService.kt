/*
 * Runs a foreground service that scans for suspect apps every eight seconds and tries to
 * neutralize each one that passes its filters. start saves the mode before launching, so the
 * notification text matches it. onCreate marks the service running, starts a database update on
 * its own thread and starts the scan loop without waiting for that update. Other code can put a
 * package name in pendingFullScreenPkg, and the next scan handles it once before the regular
 * sweep. onDestroy clears the running flag and interrupts the thread to end the loop.
 */
package com.welvetix

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.IBinder
import android.util.Log
import kotlin.concurrent.thread

class TerminatorService : Service() {
    companion object {
        const val TAG = "Terminator"
        const val CHANNEL_ID = "terminator_channel"
        const val NOTIFY_ID = 1
        @Volatile var pendingFullScreenPkg: String? = null
        fun start(ctx: Context, termination: Boolean) {
            PreferenceManager.setMode(ctx, termination)
            val i = Intent(ctx, TerminatorService::class.java)
            ctx.startForegroundService(i)
        }
        /**
         * The running preference is cleared here before the stop request, and again in onDestroy.
         */
        fun stop(ctx: Context) {
            PreferenceManager.setRunning(ctx, false)
            ctx.stopService(Intent(ctx, TerminatorService::class.java))
        }
    }
    private var scanThread: Thread? = null
    private var running = false
    override fun onBind(intent: Intent?): IBinder? = null
    override fun onCreate() {
        super.onCreate()
        createChannel()
        PreferenceManager.setRunning(this, true)
        running = true
        // The scan loop does not wait for this network update to finish.
        thread { VirusDatabase.update(this) }
        startScanLoop()
        Log.i(TAG, "service started, mode=${PreferenceManager.isTerminationMode(this)}")
    }
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs on each start request and promotes the service to foreground, which Android expects
        // soon after startForegroundService; START_STICKY asks the system to recreate the service
        // if it is killed.
        startForeground(NOTIFY_ID, buildNotification())
        return START_STICKY
    }
    override fun onDestroy() {
        running = false
        // The interrupt wakes the thread from its eight-second sleep, and the loop exits through
        // the InterruptedException branch instead of waiting for the next check of running.
        scanThread?.interrupt()
        PreferenceManager.setRunning(this, false)
        super.onDestroy()
    }
    private fun createChannel() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val ch = NotificationChannel(CHANNEL_ID, "终结监控", NotificationManager.IMPORTANCE_LOW)
        nm.createNotificationChannel(ch)
    }
    private fun buildNotification(): Notification {
        val text = if (PreferenceManager.isTerminationMode(this)) "终结模式运行中，自动清除病毒" else "普通模式运行中，检测悬浮窗/无障碍滥用"
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("神龙杀毒")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_menu_close_clear_cancel)
            .setOngoing(true)
            .build()
    }
    private fun startScanLoop() {
        scanThread = thread {
            while (running) {
                // An error in one scan is logged and swallowed, so one bad package does not end
                // the loop.
                try { performScan() } catch (t: Throwable) { Log.e(TAG, "scan error", t) }
                try { Thread.sleep(8000) } catch (e: InterruptedException) { break }
            }
        }
    }
    private fun performScan() {
        val fullScreenPkg = pendingFullScreenPkg
        if (!fullScreenPkg.isNullOrEmpty()) {
            pendingFullScreenPkg = null
            Log.i(TAG, "full-screen overlay detected: $fullScreenPkg")
            tryAutoDelete(fullScreenPkg)
        }
        val suspects = AppScanner.scanAll(this)
        for (app in suspects) {
            Log.i(TAG, "suspect: ${app.pkg} label=${app.label}")
            tryAutoDelete(app.pkg)
        }
    }
    /**
     * Checks run in order: whitelist, own package, system app, then isThreat; only a package that
     * passes all four reaches neutralize.
     */
    private fun tryAutoDelete(pkg: String) {
        if (PreferenceManager.isWhitelisted(this, pkg)) return
        if (pkg == packageName) return
        // If the lookup throws, for example because the package is not installed, ai is null and
        // the system-app check is skipped, so isThreat decides.
        val ai = try { packageManager.getApplicationInfo(pkg, 0) } catch (e: Throwable) { null }
        if (ai != null && (ai.flags and ApplicationInfo.FLAG_SYSTEM) != 0) return
        if (!AppScanner.isThreat(this, pkg)) return
        val ok = AppScanner.neutralize(this, pkg)
        Log.i(TAG, "neutralize $pkg -> $ok")
    }
}
