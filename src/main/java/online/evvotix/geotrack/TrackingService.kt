package online.evvotix.geotrack

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import org.json.JSONObject

/** خدمة أمامية تسجّل الموقع أثناء الدوام وترفع الطابور المحلي إلى الخادم. */
class TrackingService : Service(), LocationListener {
    companion object {
        @Volatile var running = false
        private val lock = Any()

        fun start(c: Context) {
            val i = Intent(c, TrackingService::class.java)
            if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i) else c.startService(i)
        }

        fun stopNow(c: Context) {
            c.stopService(Intent(c, TrackingService::class.java))
        }
    }

    private val queue get() = File(filesDir, "gt_queue.jsonl")

    private fun queued() = if (queue.exists()) queue.readLines().filter { it.isNotBlank() } else emptyList()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = true
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .requestLocationUpdates(LocationManager.GPS_PROVIDER, 30_000L, 0f, this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val end = GeoTrack.ar12(GeoTrack.prefs(this).getString("end_label", "") ?: "")
        @Suppress("DEPRECATION")
        val n = (if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, "gt_alerts") else Notification.Builder(this))
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("تتبّع الدوام")
            .setContentText("التتبّع يعمل حتى $end")
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= 29) startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        else startForeground(1, n)
        return START_STICKY
    }

    override fun onLocationChanged(l: Location) {
        val sp = GeoTrack.prefs(this)
        // بعد نهاية الدوام يتوقف التتبّع بدل تسجيل الموقع
        if (System.currentTimeMillis() >= sp.getLong("end", 0L)) { stopSelf(); return }
        val p = JSONObject().put("lat", l.latitude).put("lng", l.longitude)
            .put("acc", l.accuracy.toDouble()).put("at", Instant.ofEpochMilli(l.time).toString())
        synchronized(lock) { queue.appendText(p.toString() + "\n") }
        sp.edit().putString("last", "${l.latitude},${l.longitude}").putLong("last_at", l.time).apply()
        Thread { upload() }.start()
    }

    /** يرفع الطابور كاملاً؛ عند النجاح تُحذف الأسطر المرسلة، وعند الفشل تبقى للموقع التالي. */
    private fun upload(): Unit = synchronized(TrackingService) {
        val s = GeoTrack.server(this); val t = GeoTrack.token(this)
        val sent = synchronized(lock) { queued() }
        if (s.isEmpty() || sent.isEmpty()) return
        try {
            val con = URL(s.trimEnd('/') + "/api/me/locations").openConnection() as HttpURLConnection
            con.connectTimeout = 8000; con.readTimeout = 8000
            con.requestMethod = "POST"; con.doOutput = true
            con.setRequestProperty("Authorization", "Bearer $t")
            con.setRequestProperty("Content-Type", "application/json")
            val code = try {
                con.outputStream.use { it.write(("{\"points\":[" + sent.joinToString(",") + "]}").toByteArray()) }
                con.responseCode
            } finally { con.disconnect() }
            if (code == 401) GeoTrack.logout(this)
            else if (code in 200..299) synchronized(lock) {
                if (queue.exists()) queue.writeText(queued().drop(sent.size).joinToString("") { it + "\n" })
            }
        } catch (e: Exception) {
            // بلا شبكة: تبقى النقاط في الطابور
        }
    }

    override fun onDestroy() {
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(this)
        running = false
        super.onDestroy()
    }
}
