// Stand-in for the Flutter plugin PluginRegistrant4: a plain plugin that the engine keeps, with no Dart side here.
package base

import io.flutter.embedding.engine.plugins.FlutterPlugin

class PluginRegistrant4 : FlutterPlugin
