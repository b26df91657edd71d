package online.evvotix.geotrack

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/** مخزن الإعدادات + جدولة AlarmManager (التشغيل التلقائي عند بداية الدوام وإيقافه عند نهايته). */
object GeoTrack {
    const val PREFS = "gt_native"
    private const val REFRESH_MS = 3L * 60 * 60 * 1000

    data class Win(val start: Long, val end: Long, val label: String)

    fun prefs(c: Context): SharedPreferences = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun server(c: Context) = prefs(c).getString("server", "") ?: ""
    fun token(c: Context) = prefs(c).getString("token", "") ?: ""

    fun windows(c: Context): List<Win> = try {
        val a = JSONArray(prefs(c).getString("windows", "[]"))
        (0 until a.length()).map {
            val w = a.getJSONArray(it)
            // Each stored window is a JSON array of start millis, end millis and an optional
            // label.
            Win(w.getLong(0), w.getLong(1), w.optString(2, ""))
        }
    } catch (e: Exception) {
        emptyList()
    }

    fun saveWindows(c: Context, json: String) {
        prefs(c).edit().putString("windows", json).apply()
    }

    fun current(c: Context, now: Long = System.currentTimeMillis()): Win? =
        windows(c).firstOrNull { now >= it.start && now < it.end }

    fun ar12(label: String): String {
        val p = label.split(":")
        // Returns the label unchanged if it is not exactly "H:M" or the hour is not an integer.
        // The minutes part is never checked.
        if (p.size != 2) return label
        val h = p[0].toIntOrNull() ?: return label
        // The hour 0 or 12 gives h12 == 0, which is shown as 12. For example, "13:05" becomes 1:05
        // with the after-noon suffix, and "0:30" becomes 12:30 with the before-noon suffix.
        val h12 = h % 12
        val s = (if (h12 == 0) 12 else h12).toString() + ":" + p[1] + (if (h < 12) " ص" else " م")
        // Shifts each ASCII digit by 1584 code points, so '3' (code 51) becomes code 1635. Other
        // characters pass through unchanged.
        return s.map { if (it in '0'..'9') (it.code + 1584).toChar() else it }.joinToString("")
    }

    /** يعيد حساب الدوام من الإعدادات المحفوظة ويضبط المنبّهات التالية. */
    fun schedule(c: Context) {
        // Without a token nothing may run, so tracking is stopped and all three alarms are
        // cancelled.
        if (token(c).isEmpty()) { disarm(c); return }
        val now = System.currentTimeMillis()
        val cur = current(c, now)
        if (cur != null) {
            prefs(c).edit().putLong("end", cur.end).putString("end_label", cur.label).apply()
            TrackingService.start(c)
            // Fires one second after the end. The end is exclusive, so at that moment current() no
            // longer matches this window.
            alarm(c, "gt.END", 72, cur.end + 1000)
        } else {
            prefs(c).edit().putLong("end", 0L).apply()
            TrackingService.stopNow(c)
            cancel(c, "gt.END", 72)
        }
        // Only the earliest future start is armed. Later windows are reached because each run of
        // schedule() arms the next one.
        windows(c).filter { it.start > now }.minByOrNull { it.start }
            ?.let { alarm(c, "gt.ARM", 71, it.start) } ?: cancel(c, "gt.ARM", 71)
        // دورة تحديث كل ~3 ساعات
        (c.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
            .setInexactRepeating(AlarmManager.RTC_WAKEUP, now + REFRESH_MS, REFRESH_MS, pi(c, "gt.REFRESH", 73))
    }

    fun disarm(c: Context) {
        TrackingService.stopNow(c)
        listOf("gt.ARM" to 71, "gt.END" to 72, "gt.REFRESH" to 73).forEach { (a, r) -> cancel(c, a, r) }
    }

    /** تسجيل خروج/إبطال الجلسة: يلغي المنبّهات ويمسح الإعدادات والطابور المحلي. */
    fun logout(c: Context) {
        disarm(c)
        // Clearing prefs removes the token, so any later schedule() disarms again.
        prefs(c).edit().clear().apply()
        try { File(c.filesDir, "gt_queue.jsonl").delete() } catch (e: Exception) {}
    }

    /** يجلب الأوقات الحدّية من الخادم ثم يجدول. */
    fun refresh(c: Context, done: (() -> Unit)? = null) {
        // Network I/O must stay off the calling thread. Both schedule() and done run on this
        // background thread.
        Thread {
            try {
                val s = server(c); val t = token(c)
                if (s.isNotEmpty() && t.isNotEmpty()) {
                    val con = URL(s.trimEnd('/') + "/api/me/window").openConnection() as HttpURLConnection
                    con.connectTimeout = 8000; con.readTimeout = 8000
                    con.setRequestProperty("Authorization", "Bearer $t")
                    try {
                        val code = con.responseCode
                        // A rejected token wipes the session, and returning skips schedule() and done.
                        if (code == 401) { logout(c); return@Thread }
                        if (code in 200..299) {
                            // Windows are replaced only on a 2xx response. Any other status or any
                            // exception keeps the previously saved windows.
                            val o = JSONObject(con.inputStream.bufferedReader().use { it.readText() })
                            val a = o.getJSONArray("windows")
                            val arr = JSONArray()
                            for (i in 0 until a.length()) {
                                val w = a.getJSONObject(i)
                                arr.put(JSONArray()
                                    .put(parseIso(w.getString("start")))
                                    .put(parseIso(w.getString("end")))
                                    .put(w.optString("end_label")))
                            }
                            saveWindows(c, arr.toString())
                        }
                    } finally { con.disconnect() }
                }
            } catch (e: Exception) {
                // عند الفشل: نجدول من آخر أوقات حدّية محفوظة
            }
            schedule(c)
            done?.invoke()
        }.start()
    }

    /**
     * Instant.parse needs ISO-8601 with an offset or Z, for example "2024-01-01T08:00:00Z". Any
     * other form throws, which abandons the whole update.
     */
    private fun parseIso(s: String) = Instant.parse(s).toEpochMilli()

    /**
     * The action plus request code identifies the PendingIntent, so cancel() must pass the same
     * pair that alarm() used.
     */
    private fun pi(c: Context, action: String, id: Int): PendingIntent =
        PendingIntent.getBroadcast(
            c, id, Intent(c, TrackingReceiver::class.java).setAction(action),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    /** هل يُسمح بالمنبّهات الدقيقة؟ (تُفحص على Android 12+). */
    fun canExact(c: Context): Boolean =
        Build.VERSION.SDK_INT < 31 ||
            (c.getSystemService(Context.ALARM_SERVICE) as AlarmManager).canScheduleExactAlarms()

    /** منبّه أدقّ ما يمكن: الدقيق إن سُمح به (حتى أثناء السكون Doze)؛ وإلا فالتقريبيّ. */
    private fun alarm(c: Context, action: String, id: Int, at: Long) {
        val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val p = pi(c, action, id)
        try {
            // From API 31, exact alarms need permission. If the permission is revoked between the
            // check and the call, SecurityException falls through to the inexact alarm.
            if (canExact(c)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, p)
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, p)
        } catch (e: Exception) {
            try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, p) } catch (_: Exception) {}
        }
    }

    private fun cancel(c: Context, action: String, id: Int) {
        try { (c.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pi(c, action, id)) }
        catch (e: Exception) {}
    }
}
