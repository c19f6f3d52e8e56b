/*
 * Downloads a plain-text notice file and turns its numbered lines into a sorted list of
 * announcements, plus one display string. fetch tries the candidate URLs in order, passes each
 * downloaded body to parse, and stops at the first body that yields at least one entry.
 * toDisplayText then formats that list. No state is kept between calls, and network errors only
 * show up as an empty result.
 */
package com.welvetix

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL

/**
 * 从远程公告文件拉取公告，解析 "公告N：内容" 格式。
 * 文件按多个候选路径依次尝试（兼容 GBK/UTF-8 编码的文件名），
 * 返回第一个能解析出公告的文件内容。文件名含中文，URL 编码直接嵌入。
 */
object AnnouncementManager {
    const val TAG = "Notice"

    // 候选路径：优先 UTF-8(URL编码)，再尝试 GBK/GB2312 编码的文件名，最后英文回退
    private val CANDIDATE_URLS = listOf(
        "http://files.example/zjzsd%E5%85%AC%E5%91%8A.txt",           // zjzsd公告.txt（UTF-8 percent-encoded）
        "http://files.example/zjzsd/%B9%AB%B8%E6.txt",               // 公告.txt（GBK/GB2312 percent-encoded）
        "http://files.example/zjzsd/gonggao.txt",                    // 英文回退
        "http://files.example/zjzsd/notice.txt",                     // 英文回退
        "http://files.example/zjzsd/announcement.txt",               // 英文回退
    )

    data class Announcement(val number: Int, val content: String)

    // "公告1：内容..." 或 "公告1:内容..."
    private val LINE_RE = Regex("""^公告(\d+)\s*[:：]?\s*(.*)$""")

    /**
     * A URL that answers but has no matching lines does not end the search; the next candidate is
     * tried. The result is an empty list when every candidate fails.
     */
    fun fetch(): List<Announcement> {
        for (url in CANDIDATE_URLS) {
            val text = tryGet(url)
            if (text != null) {
                val result = parse(text)
                if (result.isNotEmpty()) return result
            }
        }
        return emptyList()
    }

    /**
     * Returns null for any non-2xx status and for any thrown error, which is logged with the URL.
     * The body is always decoded as UTF-8, whatever charset the server reports.
     */
    private fun tryGet(url: String): String? {
        return try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 15000
                instanceFollowRedirects = true
            }
            if (conn.responseCode !in 200..299) return null
            conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (e: Throwable) {
            Log.e(TAG, "fetch notice failed: $url", e)
            null
        }
    }

    fun parse(text: String): List<Announcement> {
        val out = mutableListOf<Announcement>()
        // Each line is trimmed before matching, so indented entries still match. Lines that don't
        // match are skipped without error.
        text.lineSequence().forEach { raw ->
            val line = raw.trim()
            val m = LINE_RE.matchEntire(line) ?: return@forEach
            // toIntOrNull skips a number too large for Int instead of throwing.
            val n = m.groupValues[1].toIntOrNull() ?: return@forEach
            val content = m.groupValues[2].trim()
            out.add(Announcement(n, content))
        }
        // sortedBy is stable, so entries with the same number keep their order from the file.
        return out.sortedBy { it.number }
    }

    fun toDisplayText(list: List<Announcement>): String {
        // For example, entries (1,"A") and (2,"B") give 【公告1】A, a newline, then 【公告2】B, with no
        // trailing newline.
        if (list.isEmpty()) return "（暂无公告）"
        val sb = StringBuilder()
        for (a in list) { sb.append("【公告${a.number}】").append(a.content).append("\n") }
        return sb.toString().trimEnd('\n')
    }
}
