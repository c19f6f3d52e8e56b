/*
 * The start: opens the app as a phone would, with the stand-ins in stubs/, prints what the screen
 * shows and writes a PNG of it.
 *   mvn -q test -Dtest=Start                  (Shizuku there and granted)
 *   mvn -q test -Dtest=Start -Dshizuku=none   (a phone without Shizuku)
 */
package com.welvetix.stubs

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import com.welvetix.R
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h900dp")
class Start {
    @get:Rule
    val phone = Phone(if (System.getProperty("shizuku") == "none") null else ShizukuServer(granted = true))

    @Test
    fun start() {
        val activity = phone.launch().get()
        phone.runServices()
        for ((name, id) in listOf("tvMode" to R.id.tvMode, "tvStatus" to R.id.tvStatus, "tvKill" to R.id.tvKill,
            "tvVdb" to R.id.tvVdb, "tvNotice" to R.id.tvNotice, "tvWhiteList" to R.id.tvWhiteList,
            "tvBlackList" to R.id.tvBlackList, "tvLog" to R.id.tvLog)) {
            println("$name: ${activity.findViewById<TextView>(id).text}")
        }
        for (dialog in ShadowDialog.getShownDialogs()) {
            val d = shadowOf(dialog as AlertDialog)
            println("dialog: ${d.title} | ${d.message}")
        }
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }

        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val png = File("target/screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${png.absolutePath}")
    }
}
