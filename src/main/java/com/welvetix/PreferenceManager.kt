/*
 * Stores the mode flag, the running flag, a kill counter and white and black package lists in one
 * private SharedPreferences file. Every getter reads the file again, and every setter writes with
 * apply(), so a change shows in memory at once while the disk write finishes later. The counter
 * and list updates read the current value, change a copy and write it back.
 */
package com.welvetix

import android.content.Context
import android.content.SharedPreferences

/**
 * 持久化偏好：模式、白/黑名单、当前运行状态、累计击杀数。
 */
object PreferenceManager {

    private const val PREFS = "terminator_prefs"
    private const val KEY_MODE  = "mode"           // true=终结模式
    private const val KEY_RUNNING = "running"      // 当前 终结者/服务 是否在运行
    private const val KEY_KILL_COUNT = "kill_count"
    private const val KEY_WHITELIST = "whitelist"
    private const val KEY_BLACKLIST = "blacklist"

    fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * When never set, termination mode counts as on.
     */
    fun isTerminationMode(ctx: Context) = prefs(ctx).getBoolean(KEY_MODE, true)
    fun setMode(ctx: Context, termination: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_MODE, termination).apply()
    }

    /**
     * Defaults to false, and the accessibility service ignores all events until it is set.
     */
    fun isRunning(ctx: Context) = prefs(ctx).getBoolean(KEY_RUNNING, false)
    fun setRunning(ctx: Context, running: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_RUNNING, running).apply()
    }

    fun getKillCount(ctx: Context) = prefs(ctx).getInt(KEY_KILL_COUNT, 0)
    /**
     * The stored Int wraps to a negative number after Int.MAX_VALUE.
     */
    fun addKill(ctx: Context) {
        val n = getKillCount(ctx) + 1
        prefs(ctx).edit().putInt(KEY_KILL_COUNT, n).apply()
    }

    // ====== 白名单 / 黑名单 ======
    fun whitelist(ctx: Context): Set<String> =
        prefs(ctx).getStringSet(KEY_WHITELIST, emptySet()) ?: emptySet()

    fun addWhitelist(ctx: Context, pkg: String) {
        // A mutable copy is written, since the set returned by getStringSet must not be changed in
        // place. Adding a package that is already listed writes the same set back.
        val s = whitelist(ctx).toMutableSet(); s.add(pkg)
        prefs(ctx).edit().putStringSet(KEY_WHITELIST, s).apply()
    }

    fun removeWhitelist(ctx: Context, pkg: String) {
        val s = whitelist(ctx).toMutableSet(); s.remove(pkg)
        prefs(ctx).edit().putStringSet(KEY_WHITELIST, s).apply()
    }

    fun isWhitelisted(ctx: Context, pkg: String) = whitelist(ctx).contains(pkg)

    /**
     * This list uses its own key and the same pattern as the whitelist. A package can be in both
     * lists, because neither add removes it from the other list.
     */
    fun blacklist(ctx: Context): Set<String> =
        prefs(ctx).getStringSet(KEY_BLACKLIST, emptySet()) ?: emptySet()

    fun addBlacklist(ctx: Context, pkg: String) {
        val s = blacklist(ctx).toMutableSet(); s.add(pkg)
        prefs(ctx).edit().putStringSet(KEY_BLACKLIST, s).apply()
    }

    fun removeBlacklist(ctx: Context, pkg: String) {
        val s = blacklist(ctx).toMutableSet(); s.remove(pkg)
        prefs(ctx).edit().putStringSet(KEY_BLACKLIST, s).apply()
    }

    fun isBlacklisted(ctx: Context, pkg: String) = blacklist(ctx).contains(pkg)
}
