// Stand-in for the Flutter engine's plugin type.
package io.flutter.embedding.engine.plugins

interface FlutterPlugin
