// Stand-in for Flutter's method channels: the messenger hands a method call from the Dart side to
// the handler set for its channel's name, in process, with no encoding.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** The Dart side's part: sends [call] to the channel [name] and gets its answer in [result]. */
    fun send(name: String, call: MethodCall, result: MethodChannel.Result) {
        handlers.getValue(name).onMethodCall(call, result)
    }
}

class MethodCall(val method: String, val arguments: Map<String, Any?>? = null) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }
}
