// Stand-in for the Flutter engine: it keeps the plugins added to it and the messenger the Dart side talks through.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val plugins = mutableListOf<FlutterPlugin>()
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
