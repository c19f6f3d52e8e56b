package com.welvetix

import android.app.AlertDialog
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.welvetix.stubs.Phone
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val phone = Phone(null)

    @Test
    fun launch() {
        val activity = phone.launch()
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

        assertEquals(activity.getString(R.string.mode_normal), text(R.id.tvMode))
        assertEquals(activity.getString(R.string.status_stopped), text(R.id.tvStatus))
        assertEquals(activity.getString(R.string.kill_count) + 0, text(R.id.tvKill))
        assertEquals("（空）", text(R.id.tvWhiteList))
        assertEquals("（空）", text(R.id.tvBlackList))
        // announcements sorted, DB hot-updated to the zip's version, both update dialogs
        val notice = "【公告1】欢迎使用，开启防护后自动巡查\n【公告2】终结模式需要先授权 Shizuku\n【公告3】病毒库每周更新，请保持联网"
        assertEquals("公告：\n$notice", text(R.id.tvNotice))
        assertEquals("病毒库版本：5（已加载远程库）", text(R.id.tvVdb))
        val dialogs = ShadowDialog.getShownDialogs().map { shadowOf(it as AlertDialog) }
        assertEquals(setOf("公告" to notice, "软件有更新" to "发现新版本 2.2（当前 2.1），请及时更新",
            "病毒库有更新" to "发现新病毒库 6（当前 v5），可直接热更新"),
            dialogs.map { it.title.toString() to it.message.toString() }.toSet())

        activity.findViewById<EditText>(R.id.etWhite).setText("com.example.good")
        activity.findViewById<Button>(R.id.btnAddWhite).performClick()
        assertEquals("com.example.good", text(R.id.tvWhiteList))
    }
}
