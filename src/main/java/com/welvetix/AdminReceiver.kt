package com.welvetix

import android.app.admin.DeviceAdminReceiver

/** 设备管理器接收器：终结模式/普通模式的权限兜底 */
class AdminReceiver : DeviceAdminReceiver()
