package online.evvotix.geotrack

import android.app.Notification
import android.location.Location
import android.location.LocationManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import server.StubServer

@RunWith(RobolectricTestRunner::class)
class TrackingServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val now = System.currentTimeMillis()
    private val queue = File(app.filesDir, "gt_queue.jsonl")

    /** Configures a window open now, then creates the service that configure asked for. */
    private fun track(server: String, token: String = "t", end: Long = now + 3_600_000) =
        activity.dart("configure", mapOf("server" to server, "token" to token, "windows" to windowsJson(Triple(now - 60_000, end, "17:00"))))
            .let { Robolectric.buildService(TrackingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1) }

    private fun fix(i: Int) {
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 24.0 + i; longitude = 46.0 + i; time = now + i * 60_000L; elapsedRealtimeNanos = i * 60_000_000_000L
        })
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun fixesReachTheServerInOrder() = StubServer("t", emptyList()).use { server ->
        val service = track(server.url)
        assertTrue(shadowOf(service.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT)!!.endsWith("٥:٠٠ م"))
        fix(1); fix(2)
        waitFor { server.points.size == 2 && queue.readText().isEmpty() }
        assertEquals(listOf(25.0, 26.0), server.points.map { it.getDouble("lat") })
        assertEquals("26.0,48.0", GeoTrack.prefs(app).getString("last", ""))
        assertEquals(now + 120_000, GeoTrack.prefs(app).getLong("last_at", 0))
        service.destroy()
        assertFalse(TrackingService.running)
    }

    @Test
    fun fixesStayQueuedWhileTheServerIsDown() {
        track("http://127.0.0.1:9")
        fix(1); fix(2)
        Thread.sleep(1000)
        assertEquals(2, (activity.dart("status") as Map<*, *>)["queue"])
    }

    @Test
    fun rejectedTokenLogsOut() = StubServer("other", emptyList()).use { server ->
        track(server.url)
        fix(1)
        waitFor { !queue.exists() }
        assertTrue(GeoTrack.prefs(app).all.isEmpty())
        assertEquals(TrackingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun fixAfterTheEndStopsTheService() {
        val service = track("http://127.0.0.1:9", end = now + 1000).get()
        Thread.sleep(1100)
        fix(1)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(queue.exists())
    }

    @Test
    fun ar12ShowsTwelveHourArabicTime() {
        assertEquals("١:٠٥ م", GeoTrack.ar12("13:05"))
        assertEquals("١٢:٣٠ ص", GeoTrack.ar12("0:30"))
        assertEquals("١٢:٠٠ م", GeoTrack.ar12("12:00"))
        assertEquals("17:00:00", GeoTrack.ar12("17:00:00"))
        assertEquals("x:00", GeoTrack.ar12("x:00"))
    }
}
