package online.evvotix.geotrack

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val queue = File(app.filesDir, "gt_queue.jsonl")

    @Test
    fun startCreatesTheAlertsChannelAndAnswersUnknownCalls() {
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("gt_alerts"))
        assertEquals(NOT_IMPLEMENTED, activity.dart("nothing"))
    }

    @Test
    fun statusCountsTheQueuedLines() {
        queue.writeText("{\"lat\":1}\n\n  \n{\"lat\":2}\n")
        val s = activity.dart("status") as Map<*, *>
        assertEquals(setOf("running", "in_window", "last", "last_at", "queue", "exact_ok", "battery_ok", "maker", "sdk"), s.keys)
        assertEquals(2, s["queue"])
    }

    @Test
    fun logoutClearsPrefsAndQueue() {
        activity.dart("configure", mapOf("server" to "http://127.0.0.1:9", "token" to "t"))
        queue.writeText("{}\n")
        assertEquals(true, activity.dart("logout"))
        assertEquals(emptyMap<String, Any>(), GeoTrack.prefs(app).all)
        assertFalse(queue.exists())
    }

    @Test
    fun openExactAlarmOpensItsSettings() {
        activity.dart("openExactAlarm")
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun openAutostartOpensTheMakersScreenElseTheAppDetails() {
        shadowOf(app).checkActivities(true)
        val pm = shadowOf(app.packageManager)
        val details = ComponentName("com.android.settings", "com.android.settings.InstalledAppDetails")
        pm.addActivityIfNotPresent(details)
        pm.addIntentFilterForActivity(details, IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply { addDataScheme("package"); addCategory(Intent.CATEGORY_DEFAULT) })
        assertEquals(false, activity.dart("openAutostart"))
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)

        val oppo = ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity")
        pm.addActivityIfNotPresent(oppo)
        assertEquals(true, activity.dart("openAutostart"))
        assertEquals(oppo, shadowOf(app).nextStartedActivity.component)
    }
}
