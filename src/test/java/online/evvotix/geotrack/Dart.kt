package online.evvotix.geotrack

import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray

/** The Dart UI's part, for the start and the tests: sends a call on "geotrack/native", returns its answer. */
fun FlutterActivity.dart(method: String, args: Map<String, Any?>? = null): Any? {
    var answer: Any? = null
    flutterEngine.dartExecutor.binaryMessenger.send("geotrack/native", MethodCall(method, args), object : MethodChannel.Result {
        override fun success(result: Any?) { answer = result }
        override fun notImplemented() { answer = NOT_IMPLEMENTED }
    })
    return answer
}

const val NOT_IMPLEMENTED = "notImplemented"

/** Windows as configure takes them: start and end millis with the end's label. */
fun windowsJson(vararg w: Triple<Long, Long, String>) =
    JSONArray(w.map { JSONArray().put(it.first).put(it.second).put(it.third) }).toString()

/** Waits up to 10 s for work on the app's background threads. */
fun waitFor(done: () -> Boolean) {
    val until = System.currentTimeMillis() + 10_000
    while (!done()) { check(System.currentTimeMillis() < until) { "timed out" }; Thread.sleep(20) }
}
