package online.evvotix.geotrack

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.Locale

class MainActivity : FlutterActivity() {

    private val autostart = listOf(
        "com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity",
        "com.miui.securitycenter/com.miui.permcenter.permission.AutoStartManagementActivity",
        "com.coloros.safecenter/com.coloros.safecenter.permission.startup.StartupAppListActivity",
        "com.coloros.safecenter/com.coloros.safecenter.startupapp.StartupAppListActivity",
        "com.oppo.safe/com.oppo.safe.permission.startup.StartupAppListActivity",
        "com.iqoo.secure/com.iqoo.secure.ui.phoneoptimize.BgStartUpManager",
        "com.vivo.permissionmanager/com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
        "com.huawei.systemmanager/com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
        "com.huawei.systemmanager/com.huawei.systemmanager.optimize.process.ProtectActivity"
    )

    override fun configureFlutterEngine(engine: FlutterEngine) {
        super.configureFlutterEngine(engine)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel that already exists is harmless. The check only avoids the
            // redundant call.
            if (nm.getNotificationChannel("gt_alerts") == null)
                nm.createNotificationChannel(
                    NotificationChannel("gt_alerts", "تنبيهات الدوام", NotificationManager.IMPORTANCE_HIGH)
                )
        }
        MethodChannel(engine.dartExecutor.binaryMessenger, "geotrack/native")
            .setMethodCallHandler { call, res ->
                when (call.method) {
                    "configure" -> {
                        // A missing "server" or "token" argument stores null, which server() and
                        // token() read back as "".
                        GeoTrack.prefs(applicationContext).edit()
                            .putString("server", call.argument<String>("server"))
                            .putString("token", call.argument<String>("token"))
                            .apply()
                        // An absent "windows" argument saves an empty list, so schedule() stops
                        // tracking until refresh() loads windows.
                        GeoTrack.saveWindows(applicationContext, call.argument<String>("windows") ?: "[]")
                        GeoTrack.schedule(applicationContext)
                        res.success(true)
                    }
                    "status" -> {
                        val sp = GeoTrack.prefs(applicationContext)
                        val qf = File(filesDir, "gt_queue.jsonl")
                        // Counts non-blank lines of the local queue file. Each line is one queued
                        // record.
                        val qn = if (qf.exists()) qf.readLines().count { it.isNotBlank() } else 0
                        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                        res.success(
                            mapOf(
                                "running" to TrackingService.running,
                                "in_window" to (GeoTrack.current(applicationContext) != null),
                                "last" to sp.getString("last", ""),
                                "last_at" to sp.getLong("last_at", 0),
                                "queue" to qn,
                                // تشخيص خاص بالشركة المصنّعة
                                "exact_ok" to GeoTrack.canExact(applicationContext),
                                "battery_ok" to pm.isIgnoringBatteryOptimizations(packageName),
                                "maker" to Build.MANUFACTURER.lowercase(Locale.ROOT),
                                "sdk" to Build.VERSION.SDK_INT
                            )
                        )
                    }
                    "logout" -> {
                        GeoTrack.logout(applicationContext)
                        res.success(true)
                    }
                    "openExactAlarm" -> {
                        try {
                            // The exact-alarm settings screen exists only from API 31. Below that,
                            // nothing opens and true is still returned.
                            if (Build.VERSION.SDK_INT >= 31)
                                startActivity(
                                    Intent(
                                        Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                        Uri.parse("package:$packageName")
                                    )
                                )
                        } catch (e: Exception) {}
                        res.success(true)
                    }
                    "openAutostart" -> {
                        // أقرب شاشة للتشغيل التلقائي حسب الشركة
                        var opened = false
                        // Components are tried in order. startActivity throws when a component is
                        // absent on this device, which moves on to the next entry.
                        for (s in autostart) {
                            try {
                                startActivity(
                                    Intent().setComponent(ComponentName.unflattenFromString(s))
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                )
                                opened = true
                                break
                            } catch (e: Exception) {}
                        }
                        // Falls back to the app details screen. An exception here is not caught.
                        if (!opened) startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:$packageName")
                            )
                        )
                        // Returns false when only the fallback screen was shown.
                        res.success(opened)
                    }
                    else -> res.notImplemented()
                }
            }
    }
}
