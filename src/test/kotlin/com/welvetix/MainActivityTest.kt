package com.welvetix

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launchShowsNormalModeAndAddsToWhitelist() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

        assertEquals(activity.getString(R.string.mode_normal), text(R.id.tvMode))
        assertEquals(activity.getString(R.string.status_stopped), text(R.id.tvStatus))
        assertEquals(activity.getString(R.string.kill_count) + 0, text(R.id.tvKill))
        assertTrue(text(R.id.tvVdb).startsWith("病毒库版本："))
        assertEquals("（空）", text(R.id.tvWhiteList))
        assertEquals("（空）", text(R.id.tvBlackList))

        activity.findViewById<EditText>(R.id.etWhite).setText("com.example.good")
        activity.findViewById<Button>(R.id.btnAddWhite).performClick()
        assertEquals("com.example.good", text(R.id.tvWhiteList))
    }
}
