package online.evvotix.geotrack

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** منبّهات الدوام وإعادة التشغيل: تبدأ التتبّع أو توقفه، أو تحدّث الأوقات من الخادم. */
class TrackingReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        when (i.action) {
            "gt.ARM", "gt.END" -> GeoTrack.schedule(c)
            "gt.REFRESH", Intent.ACTION_BOOT_COMPLETED -> {
                val p = goAsync()
                GeoTrack.refresh(c) { p.finish() }
            }
        }
    }
}
