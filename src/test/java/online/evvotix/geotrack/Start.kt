package online.evvotix.geotrack

import android.location.Location
import android.location.LocationManager
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import server.StubServer

/**
 * The start: Robolectric hosts the app as Android would, the server stand-in plays the company's
 * server, and this class plays the Dart UI and the system. Run with `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val now = System.currentTimeMillis()
        val open = Triple(now - 60_000, now + 3_600_000, "17:00")
        val later = Triple(now + 86_400_000, now + 90_000_000, "17:00")
        StubServer("token-1", listOf(open, later)).use { server ->
            val app = RuntimeEnvironment.getApplication()
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            fun send(method: String, args: Map<String, Any?>? = null) = println("$method -> ${activity.dart(method, args)}")

            send("configure", mapOf("server" to server.url, "token" to "token-1", "windows" to windowsJson(open, later)))
            send("status")
            val service = Robolectric.buildService(TrackingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
            val lm = app.getSystemService(LocationManager::class.java)
            for ((i, fix) in listOf(24.7136 to 46.6753, 24.7141 to 46.6760).withIndex()) {
                shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = fix.first; longitude = fix.second; accuracy = 5f; time = now + i * 60_000; elapsedRealtimeNanos = i * 60_000_000_000L
                })
                ShadowLooper.idleMainLooper()
            }
            waitFor { server.points.size == 2 && File(app.filesDir, "gt_queue.jsonl").readText().isBlank() }
            println("server got ${server.points}")
            send("status")
            send("logout")
            if (shadowOf(app).nextStoppedService != null) service.destroy()
            send("status")
        }
    }
}
