// Stand-in for the Flutter engine (the host of the Dart UI): it only carries the messenger
// through which the Dart side and the app's method channels talk.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
