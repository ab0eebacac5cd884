// Stand-in for the Flutter plugin PluginRegistrant: a plain plugin that the engine keeps, with no Dart side here.
package deferred

import io.flutter.embedding.engine.plugins.FlutterPlugin

class PluginRegistrant : FlutterPlugin
