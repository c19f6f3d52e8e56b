/*
 * Runs the main screen, which links buttons to a background service, a virus-rule store, remote
 * notices, update checks and Shizuku permission handling. onCreate binds the views first. It then
 * registers the Shizuku listener and asks for the permission, and starts three background threads
 * whose results come back through runOnUiThread. Next it sets the mode from whether Shizuku is
 * installed, and only after that attaches click handlers and renders the lists. The mode, running
 * state, lists and kill count are read from PreferenceManager, so the toggle, onResume and
 * permission results all work off the same stored values instead of fields here. Every
 * user-visible outcome is appended to the scrolling log through log().
 */
package com.welvetix

import android.Manifest
import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableString
import android.text.method.ScrollingMovementMethod
import android.text.style.ForegroundColorSpan
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import rikka.shizuku.Shizuku

class MainActivity : AppCompatActivity() {

    // 界面控件
    private lateinit var tvMode: TextView
    private lateinit var tvStatus: TextView
    private lateinit var tvKill: TextView
    private lateinit var tvVdb: TextView
    private lateinit var tvLog: TextView
    private lateinit var tvNotice: TextView
    private lateinit var btnToggle: Button
    private lateinit var btnUpdateDb: Button
    private lateinit var btnShizuku: Button
    private lateinit var btnAdmin: Button
    private lateinit var btnAccess: Button
    private lateinit var btnNotice: Button
    private lateinit var btnCheckUpdate: Button
    private lateinit var btnStorage: Button     // 分区存储访问
    private lateinit var etWhite: EditText
    private lateinit var btnAddWhite: Button
    private lateinit var tvWhiteList: TextView
    private lateinit var etBlack: EditText
    private lateinit var btnAddBlack: Button
    private lateinit var tvBlackList: TextView
    // Shizuku answers request 10000 through its listener; the answer goes to onRequestPermissionsResult.
    private val shizukuResult = Shizuku.OnRequestPermissionResultListener { code, result ->
        onRequestPermissionsResult(code, emptyArray(), intArrayOf(result))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Must run before loadNotice and checkUpdates, because both write to lateinit views at
        // once, and touching them unbound would throw.
        bindViews()

        VirusDatabase.init(this)        // 初始化病毒库
        // Registered before requestShizuku so that an answer to the request made on the next line
        // has a listener to reach.
        Shizuku.addRequestPermissionResultListener(shizukuResult)
        requestShizuku()                // 请求Shizuku

        // 异步：拉公告、检查更新
        loadNotice()
        checkUpdates()
        // 异步：尝试热更新病毒库
        Thread {
            // The activity is passed as the context, so the thread keeps a reference to it until
            // the update returns.
            VirusDatabase.update(this)
            runOnUiThread {
                refreshVdbText()
                log("病毒库已尝试热更新")
            }
        }.start()

        // 确保通知权限
        if (Build.VERSION.SDK_INT >= 33) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip
            // the request. Code 2000 only reaches super in onRequestPermissionsResult.
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 2000)
        }

        // 按 Shizuku 是否安装设定模式
        val wantTermination = ShizukuHelper.isShizukuInstalled()
        PreferenceManager.setMode(this, wantTermination)
        refreshModeText()
        bindClickListeners()
        refreshLists()
        refreshVdbText()
    }

    private fun bindViews() {
        tvMode = findViewById(R.id.tvMode)
        tvStatus = findViewById(R.id.tvStatus)
        tvKill = findViewById(R.id.tvKill)
        tvVdb = findViewById(R.id.tvVdb)
        tvLog = findViewById(R.id.tvLog)
        tvLog.movementMethod = ScrollingMovementMethod()
        tvNotice = findViewById(R.id.tvNotice)
        btnToggle = findViewById(R.id.btnToggle)
        btnUpdateDb = findViewById(R.id.btnUpdateDb)
        btnShizuku = findViewById(R.id.btnShizuku)
        btnAdmin = findViewById(R.id.btnAdmin)
        btnAccess = findViewById(R.id.btnAccess)
        btnNotice = findViewById(R.id.btnNotice)
        btnCheckUpdate = findViewById(R.id.btnCheckUpdate)
        btnStorage = findViewById(R.id.btnStorage)
        etWhite = findViewById(R.id.etWhite)
        btnAddWhite = findViewById(R.id.btnAddWhite)
        tvWhiteList = findViewById(R.id.tvWhiteList)
        etBlack = findViewById(R.id.etBlack)
        btnAddBlack = findViewById(R.id.btnAddBlack)
        tvBlackList = findViewById(R.id.tvBlackList)
        // Placed here because tvKill was bound a few lines above.
        refreshKillCount()
    }

    private fun bindClickListeners() {
        // 主控：严格遵循当前模式，不擅自切换
        btnToggle.setOnClickListener {
            // Running state comes from preferences, not from a field, so it survives the activity
            // being recreated.
            if (PreferenceManager.isRunning(this)) {
                TerminatorService.stop(this)
                btnToggle.text = getString(R.string.btn_start)
                tvStatus.text = getString(R.string.status_stopped)
                log("已停止")
            } else {
                val wantTermination = PreferenceManager.isTerminationMode(this)
                // 终结模式需 Shizuku 授权；未授权则不启动
                if (wantTermination && !ShizukuHelper.isGranted()) {
                    toast("终结模式需要先授权 Shizuku")
                    requestShizuku()
                    return@setOnClickListener
                }
                // 按当前模式启动
                TerminatorService.start(this, wantTermination)
                btnToggle.text = getString(R.string.btn_stop)
                tvStatus.text = getString(R.string.status_running)
                log(if (wantTermination) "终结模式启动，持续后台巡查" else "普通模式启动，持续检测")
            }
        }

        // 手动热更新病毒库
        btnUpdateDb.setOnClickListener {
            Thread {
                // The update runs off the main thread, and its boolean result only chooses which
                // log line is written.
                val ok = VirusDatabase.update(this)
                runOnUiThread {
                    log(if (ok) "病毒库热更新成功，当前 v${VirusDatabase.version()}"
                        else "病毒库更新失败，仍使用当前规则")
                    refreshVdbText()
                }
            }.start()
        }

        btnShizuku.setOnClickListener { requestShizuku() }
        btnAdmin.setOnClickListener { requestDeviceAdmin() }
        btnAccess.setOnClickListener { openAccessibilitySettings() }
        btnNotice.setOnClickListener { loadNotice() }
        btnCheckUpdate.setOnClickListener { checkUpdates() }
        btnStorage.setOnClickListener { requestStorageAccess() }

        btnAddWhite.setOnClickListener {
            val pkg = etWhite.text.toString().trim()
            if (pkg.isEmpty()) return@setOnClickListener
            PreferenceManager.addWhitelist(this, pkg)
            // The input is trimmed first, so blank or all-space entries are ignored by the isEmpty
            // check above.
            log("白名单添加：$pkg（不会处理）"); etWhite.setText(""); refreshLists()
        }
        btnAddBlack.setOnClickListener {
            val pkg = etBlack.text.toString().trim()
            if (pkg.isEmpty()) return@setOnClickListener
            PreferenceManager.addBlacklist(this, pkg)
            log("黑名单添加：$pkg（始终寻查并清除）"); etBlack.setText(""); refreshLists()
        }
    }

    // 公告与更新
    private fun refreshVdbText() {
        val v = VirusDatabase.version()
        // A version above zero is shown as a loaded remote library. Zero or below falls back to
        // the built-in rules label.
        tvVdb.text = if (v > 0) "病毒库版本：$v（已加载远程库）" else "病毒库版本：内置规则"
    }

    private fun loadNotice() {
        // Every call, including the one from onCreate, opens a dialog once the fetch finishes, unless
        // the screen has closed meanwhile.
        tvNotice.text = "公告：加载中…"
        Thread {
            val list = AnnouncementManager.fetch()
            val text = AnnouncementManager.toDisplayText(list)
            runOnUiThread {
                tvNotice.text = "公告：\n$text"
                // The notice text is still set on a closing screen, but the dialog is skipped,
                // since showing one on a finishing activity is not allowed.
                if (isFinishing || isDestroyed) return@runOnUiThread
                showNoticeDialog(text)
            }
        }.start()
    }

    private fun showNoticeDialog(text: String) {
        AlertDialog.Builder(this)
            .setTitle("公告")
            .setMessage(text)
            .setPositiveButton("知道了", null)
            .show()
    }

    private fun checkUpdates() {
        log("正在检查更新…")
        Thread {
            val info = AppUpdater.fetchVersion()
            runOnUiThread {
                // A null result ends the check with a log line and a toast, and no dialog is
                // shown.
                if (info == null) { log("检查更新失败（网络或文件异常）"); toast("检查更新失败"); return@runOnUiThread }
                log("远程版本：软件 ${info.software}，病毒库 ${info.virusDb}")
                // This guard only protects the dialogs, so the remote-version log line above is
                // written either way.
                if (isFinishing || isDestroyed) return@runOnUiThread
                // Compared against the remote software string by softwareUpdateAvailable, so this
                // literal must be kept in step with the shipped version.
                val cur = "2.1"   // 当前版本号
                if (AppUpdater.softwareUpdateAvailable(info.software, cur)) {
                    promptSoftwareUpdate(info.software, cur)
                } else log("软件已是最新（当前 $cur）")
                // The two checks are independent, so a software prompt and a virus-library prompt
                // can both open at once.
                if (AppUpdater.virusDbUpdateAvailable(info.virusDb)) {
                    promptVirusDbUpdate(info.virusDb)
                } else log("病毒库已是最新（当前 v${VirusDatabase.version()}）")
            }
        }.start()
    }

    private fun promptSoftwareUpdate(remote: String, current: String) {
        AlertDialog.Builder(this)
            .setTitle("软件有更新")
            .setMessage("发现新版本 $remote（当前 $current），请及时更新")
            .setPositiveButton("下载更新") { _, _ -> downloadAndInstall() }
            .setNegativeButton("稍后", null)
            .show()
    }

    private fun promptVirusDbUpdate(remote: String) {
        AlertDialog.Builder(this)
            .setTitle("病毒库有更新")
            .setMessage("发现新病毒库 $remote（当前 v${VirusDatabase.version()}），可直接热更新")
            .setPositiveButton("立即更新") {
                _, _ ->
                    Thread {
                        val ok = VirusDatabase.update(this)
                        runOnUiThread {
                            log(if (ok) "病毒库热更新成功，当前 v${VirusDatabase.version()}" else "病毒库更新失败，仍使用当前规则")
                            refreshVdbText()
                        }
                    }.start()
                }
            .setNegativeButton("稍后", null)
            .show()
    }

    private fun downloadAndInstall() {
        log("开始后台下载更新包…")
        toast("后台下载中，完成后自动安装")
        // Installing starts only after a successful download. Both callbacks are wrapped in
        // runOnUiThread because they write to tvLog.
        AppUpdater.downloadApk(this) { ok ->
            runOnUiThread {
                if (ok) {
                    log("更新包下载完成，自动安装")
                    AppUpdater.installApk(this) { success ->
                        runOnUiThread { log(if (success) "安装流程已启动" else "安装失败，请手动安装") }
                    }
                } else {
                    log("更新包下载失败，请检查网络")
                }
            }
        }
    }

    // 分区存储访问（Android 11+ 系统全文件访问授权）
    private fun requestStorageAccess() {
        if (Build.VERSION.SDK_INT >= 30) {
            // Tries the screen for this package first. If starting it throws, it opens the general
            // all-files access list instead.
            try {
                startActivity(Intent(
                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:$packageName")))
            } catch (e: Throwable) {
                startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
            }
        } else {
            // Below API 30 there is no all-files screen, so the legacy write permission is
            // requested with code 3000.
            @Suppress("DEPRECATION")
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 3000)
        }
    }

    // 白名单 / 黑名单
    private fun refreshLists() {
        renderList(tvWhiteList, PreferenceManager.whitelist(this), "白名单")
        renderList(tvBlackList, PreferenceManager.blacklist(this), "黑名单")
    }

    /**
     * An empty set also turns clicks off, so there is nothing to remove.
     */
    private fun renderList(tv: TextView, set: Set<String>, name: String) {
        if (set.isEmpty()) {
            tv.text = "（空）"; tv.isClickable = false; return
        }
        // 包名以浅灰色标注
        val sb = StringBuilder()
        val spans = mutableListOf<Pair<Int, Int>>()
        // Sorting keeps a stable order, and each span is stored as (start, length). For example,
        // {"b.x","a.y"} gives "a.y\nb.x" with spans (0,3) and (4,3), and no newline follows the
        // last item.
        set.sorted().forEachIndexed { i, pkg ->
            val start = sb.length; sb.append(pkg)
            if (i < set.size - 1) sb.append("\n")
            spans.add(start to pkg.length)
        }
        val ss = SpannableString(sb.toString())
        spans.forEach { (start, length) ->
            ss.setSpan(ForegroundColorSpan(0xFF94A3B8L.toInt()), start, start + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        tv.text = ss
        // 点击删除
        tv.isClickable = true
        // The listener captures the set as it was rendered. Every add or remove calls
        // refreshLists, which binds a fresh listener with the new contents.
        tv.setOnClickListener { removeFromList(tv, set.toList(), name) }
    }

    /**
     * The dialog index which maps straight into items, so the list shown and the list removed from
     * are the same one.
     */
    private fun removeFromList(v: android.view.View, items: List<String>, name: String) {
        if (items.isEmpty()) return
        AlertDialog.Builder(this)
            .setTitle("移除$name（点击要移除的包）")
            .setItems(items.toTypedArray()) { _, which ->
                val pkg = items[which]
                // The target list is chosen by matching the label text, so any name other than
                // exactly "白名单" removes from the blacklist.
                if (name == "白名单") PreferenceManager.removeWhitelist(this, pkg)
                else PreferenceManager.removeBlacklist(this, pkg)
                log("已从${name}移除：$pkg"); refreshLists()
            }
            .show()
    }

    // Shizuku
    private fun requestShizuku() {
        // Without Shizuku installed, normal mode is forced and no permission request is made.
        if (!ShizukuHelper.isShizukuInstalled()) {
            tvMode.text = getString(R.string.no_shizuku)
            PreferenceManager.setMode(this, false)
            return
        }
        if (!ShizukuHelper.isGranted()) {
            ShizukuHelper.requestPermission(this)
        } else {
            log("Shizuku 已授权")
        }
    }

    override fun onResume() {
        // Text views are rebuilt from stored state each time the screen comes back to the front.
        super.onResume(); refreshModeText(); refreshKillCount(); refreshVdbText()
        // This only switches the UI to running. A stopped state is not written here, so the text
        // stays as onCreate or the toggle left it.
        if (PreferenceManager.isRunning(this)) { tvStatus.text = getString(R.string.status_running); btnToggle.text = getString(R.string.btn_stop) }
    }

    /**
     * The listener is removed before super so that no Shizuku callback reaches a destroyed
     * activity.
     */
    override fun onDestroy() { Shizuku.removeRequestPermissionResultListener(shizukuResult); super.onDestroy() }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Both system results and Shizuku results, which arrive with an empty permissions array,
        // land here, and only the Shizuku code is handled.
        if (requestCode == ShizukuHelper.REQUEST_CODE) {
            // firstOrNull treats an empty grantResults array as a denial.
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                log("Shizuku 授权成功，可自动清除病毒")
            } else {
                log("Shizuku 授权被拒绝，使用普通模式")
                // A denial drops the stored mode to normal, and refreshModeText picks this up on
                // the next resume.
                PreferenceManager.setMode(this, false)
            }
        }
    }

    private fun requestDeviceAdmin() {
        val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val cn = ComponentName(this, AdminReceiver::class.java)
        // Opens the system activation screen only when this receiver is not yet an active admin.
        // Otherwise it just reports it with a toast.
        if (!dpm.isAdminActive(cn)) {
            val i = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
            i.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, cn)
            i.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "用于终结模式/普通模式的权限兜底")
            startActivity(i)
        } else toast("设备管理器已启用")
    }

    private fun openAccessibilitySettings() { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }

    private fun refreshModeText() {
        val term = PreferenceManager.isTerminationMode(this)
        tvMode.text = getString(if (term) R.string.mode_termination else R.string.mode_normal)
    }

    /**
     * The count is appended directly after the label string, with no separator added here.
     */
    private fun refreshKillCount() { tvKill.text = getString(R.string.kill_count) + PreferenceManager.getKillCount(this) }

    fun log(msg: String) {
        tvLog.append("• $msg\n")
        // Before the first layout pass there is no layout, so the text is appended but not
        // scrolled.
        val lay = tvLog.layout ?: return
        // Scrolls so the bottom of the last line sits at the bottom of the view.
        val last = lay.getLineBottom(tvLog.lineCount - 1) - (tvLog.height - tvLog.totalPaddingTop - tvLog.totalPaddingBottom)
        tvLog.scrollTo(0, maxOf(0, last))
    }

    /**
     * Short toasts are used for brief notices, and the details go to the log.
     */
    private fun toast(msg: String) { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }
}
