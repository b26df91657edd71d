package online.evvotix.geotrack

import android.app.AlarmManager
import android.content.Intent
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import server.StubServer

/** GeoTrack's schedule and refresh as configure and TrackingReceiver's alarms run them. */
@RunWith(RobolectricTestRunner::class)
class AlarmsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val now = System.currentTimeMillis()
    private val open = Triple(now - 60_000, now + 3_600_000, "17:00")

    private fun configure(windows: String, server: String = "http://127.0.0.1:9", token: String = "t") =
        activity.dart("configure", mapOf("server" to server, "token" to token, "windows" to windows))

    private fun alarm(action: String) = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .firstOrNull { it.operation?.let { p -> shadowOf(p).savedIntent.action } == action }

    private fun fire(action: String) {
        alarm(action)!!.operation!!.send()
        ShadowLooper.idleMainLooper()
    }

    private fun started() = shadowOf(app).nextStartedService?.component?.className

    @Test
    fun configureStartsTheOpenWindowAndArmsTheAlarms() {
        val later = Triple(now + 86_400_000, now + 90_000_000, "9:00")
        configure(windowsJson(open, later))
        assertEquals(TrackingService::class.java.name, started())
        assertEquals(open.second + 1000, alarm("gt.END")!!.triggerAtTime)
        assertEquals(later.first, alarm("gt.ARM")!!.triggerAtTime)
        assertEquals(3 * 3_600_000L, alarm("gt.REFRESH")!!.interval)
    }

    @Test
    fun endStopsAndArmStartsTracking() {
        configure(windowsJson(Triple(now - 1000, now + 1000, "")))
        started()
        Thread.sleep(1100)
        fire("gt.END")
        assertEquals(TrackingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

        configure(windowsJson(Triple(System.currentTimeMillis() + 1000, now + 60_000, "")))
        assertNull(started())
        Thread.sleep(1100)
        fire("gt.ARM")
        assertEquals(TrackingService::class.java.name, started())
    }

    @Test
    fun noTokenDisarmsAll() {
        configure(windowsJson(open, Triple(now + 86_400_000, now + 90_000_000, "")))
        configure(windowsJson(open), token = "")
        listOf("gt.ARM", "gt.END", "gt.REFRESH").forEach { assertNull(alarm(it)) }
        assertEquals(TrackingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun bootRefreshesTheWindowsFromTheServer() = StubServer("t", listOf(open)).use { server ->
        configure("[]", server.url)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        ShadowLooper.idleMainLooper()
        waitFor { started() != null }
        assertEquals(listOf(GeoTrack.Win(open.first, open.second, open.third)), GeoTrack.windows(app))
    }

    @Test
    fun refreshWithARejectedTokenLogsOut() = StubServer("other", emptyList()).use { server ->
        configure(windowsJson(open), server.url)
        val queue = File(app.filesDir, "gt_queue.jsonl").apply { writeText("{}\n") }
        fire("gt.REFRESH")
        waitFor { !queue.exists() }
        assertEquals(emptyMap<String, Any>(), GeoTrack.prefs(app).all)
        listOf("gt.ARM", "gt.END", "gt.REFRESH").forEach { assertNull(alarm(it)) }
    }

    @Test
    fun refreshThatFailsKeepsTheSavedWindows() = StubServer("t", emptyList()).use { server ->
        for (url in listOf("http://127.0.0.1:9", server.url + "/missing")) {
            configure(windowsJson(open), url)
            started()
            fire("gt.REFRESH")
            waitFor { started() != null }
            assertEquals(listOf(GeoTrack.Win(open.first, open.second, open.third)), GeoTrack.windows(app))
        }
    }
}
