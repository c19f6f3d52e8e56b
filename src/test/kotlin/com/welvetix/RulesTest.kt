/*
 * Checks announcement parsing and version comparison, with no Android runtime.
 */
package com.welvetix

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test
    fun announcementLines() {
        // Kept: lines whose number follows 公告 after a full-width colon, colon or space. Dropped:
        // the one with x, the leading-space line, lines without 公告, and a number beyond Int range.
        // Equal numbers keep input order.
        val text = "公告2：b\n公告1:a\n公告3 c\n杂项\n 公告x：no\n公告99999999999：too large\n公告2：b2"
        assertEquals(listOf(1 to "a", 2 to "b", 2 to "b2", 3 to "c"),
            AnnouncementManager.parse(text).map { it.number to it.content })
    }

    @Test
    fun versionComparison() {
        assertTrue(AppUpdater.compareVersion("2.10", "2.9") > 0)
        assertEquals(0, AppUpdater.compareVersion("v2.1", "2.1"))
        assertEquals(0, AppUpdater.compareVersion("2.1.0", "2.1"))
        assertTrue(AppUpdater.compareVersion("2.1", "2.1.1") < 0)
        assertFalse(AppUpdater.softwareUpdateAvailable("", "2.1"))
    }
}
