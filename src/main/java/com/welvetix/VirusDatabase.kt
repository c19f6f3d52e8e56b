/*
 * Holds the detection rules and a version number: exact package names, lowercase keywords matched
 * inside package names, and permission names. init resets everything to built-in defaults, then
 * applies rules from the assets and then from the private bdk directory. update downloads a zip,
 * extracts it into that directory and reloads it through tryLoadExternal. The version only ever
 * rises, so a lower external version still replaces the rules but keeps the higher number.
 */
package com.welvetix

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipInputStream

object VirusDatabase {
    const val TAG = "VirusDB"
    const val SCORE_THRESHOLD = 2
    // Under the app's private files dir, where no other app can plant rules.
    private const val BDK_DIR = "bdk"
    private const val BDK_URL = "http://updates.example/sldownloadbdk/bdk.zip"
    private const val ASSET_VERSION = "vdb/version.txt"
    private const val ASSET_RULES = "vdb/rules.txt"
    private const val DEFAULT_BUILTIN_VERSION = 1
    @Volatile private var activeVersion = DEFAULT_BUILTIN_VERSION
    @Volatile private var pkgs: Set<String> = emptySet()
    @Volatile private var keywords: List<String> = defaultKeywords()
    @Volatile private var perms: List<String> = defaultPerms()
    private fun defaultKeywords() = listOf("ad","ads","jubao","gamble","lottery","cai","bo","loan","dai","jdai","jinbi","coin","red","hongbao","task","yingyong","fake","spy","virus","earn")
    private fun defaultPerms() = listOf("android.permission.SYSTEM_ALERT_WINDOW","android.permission.BIND_ACCESSIBILITY_SERVICE")
    fun version(): Int = activeVersion
    /**
     * The match is on a substring of the lowercased name, so a short keyword such as "ad" hits
     * "com.example.reader" because "reader" contains those letters.
     */
    fun isKeywordHit(pkg: String): Boolean { val p = pkg.lowercase(); return keywords.any { p.contains(it) } }
    fun customPkgHit(pkg: String): Boolean = pkgs.contains(pkg)
    fun dangerousPermHit(perm: String): Boolean = perms.contains(perm)
    fun init(ctx: Context) { loadBuiltIn(ctx); tryLoadExternal(ctx) }
    private fun loadBuiltIn(ctx: Context) {
        // Resetting first means rules loaded earlier from external files do not survive a new
        // init.
        keywords = defaultKeywords(); perms = defaultPerms(); pkgs = emptySet(); activeVersion = DEFAULT_BUILTIN_VERSION
        // Non-digit characters are dropped before parsing, so "v3\n" gives 3. A missing or
        // unreadable asset is ignored and the defaults stay.
        try { val ver = ctx.assets.open(ASSET_VERSION).bufferedReader().use { it.readText() }.trim().filter { it.isDigit() }.toIntOrNull(); if (ver != null && ver > activeVersion) activeVersion = ver } catch(_: Throwable){}
        try { val r = ctx.assets.open(ASSET_RULES).bufferedReader().use { it.readText() }; applyRules(r) } catch(_: Throwable){}
    }
    fun tryLoadExternal(ctx: Context): Boolean { return try {
        val dir = File(ctx.filesDir, BDK_DIR); val vf = File(dir, "version.txt"); val rf = File(dir, "rules.txt")
        // Both files must exist; if either is missing, the current rules stay untouched.
        if (!vf.exists() || !rf.exists()) return false
        val extVer = vf.readText().trim().filter { it.isDigit() }.toIntOrNull() ?: return false
        // The rules are applied whatever extVer is, but activeVersion only moves up.
        applyRules(rf.readText()); if (extVer > activeVersion) activeVersion = extVer
        Log.i(TAG,"使用外部病毒库 v$activeVersion 于 $dir"); true
    } catch(e: Throwable){ Log.e(TAG,"tryLoadExternal failed", e); false } }
    fun update(ctx: Context): Boolean { return try {
        val dir = File(ctx.filesDir, BDK_DIR); if(!dir.exists()) dir.mkdirs()
        val tmp = File(dir, "_bdk_tmp.zip")
        if(!download(BDK_URL, tmp)) return false
        // Gives tryLoadExternal's result; a failed download returns false before any extraction.
        unzip(tmp, dir); tmp.delete(); tryLoadExternal(ctx)
    } catch(e: Throwable){ Log.e(TAG,"update failed", e); false } }
    /**
     * Lines with no known prefix are ignored. pkgs is always replaced, and becomes empty if there
     * are no pkg lines. keywords and perms are replaced only when at least one line of that kind
     * exists. For example, a file with only "pkg:com.x" keeps the previous keyword and permission
     * lists.
     */
    private fun applyRules(rulesText: String){
        val pk = LinkedHashSet<String>(); val kw = ArrayList<String>(); val pm = ArrayList<String>()
        rulesText.lineSequence().forEach{ l->
            val s = l.trim()
            when{
                s.startsWith("pkg:") -> pk.add(s.removePrefix("pkg:").trim())
                s.startsWith("kw:") -> kw.add(s.removePrefix("kw:").trim().lowercase())
                s.startsWith("perm:") -> pm.add(s.removePrefix("perm:").trim())
            }
        }
        pkgs = pk; if(kw.isNotEmpty()) keywords = kw; if(pm.isNotEmpty()) perms = pm
    }
    /**
     * Existing files with the same entry name are overwritten, so a new rules.txt replaces the old
     * one.
     */
    private fun unzip(zip: File, dest: File){
        ZipInputStream(FileInputStream(zip).buffered()).use{zis->
            var e = zis.nextEntry
            while(e!=null){ if(!e.isDirectory){ val out = File(dest, e.name)
                    // entries that would resolve outside dest are skipped
                    if (out.canonicalPath.startsWith(dest.canonicalPath + File.separator)) { out.parentFile?.mkdirs(); FileOutputStream(out).use{o-> zis.copyTo(o)} } }
                zis.closeEntry(); e = zis.nextEntry
            }
        }
    }
    private fun download(url: String, out: File): Boolean { return try {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 8000; conn.readTimeout = 30000; conn.instanceFollowRedirects = true
        // Any non-2xx answer returns false before the output file is opened.
        if (conn.responseCode !in 200..299) return false
        conn.inputStream.use{ inp -> FileOutputStream(out).use{ os -> inp.copyTo(os) } }
        // A body of 50 bytes or less counts as failure, even though the file has already been
        // written.
        out.length() > 50
    } catch(e: Throwable){ Log.e(TAG,"download failed", e); false } }
}
