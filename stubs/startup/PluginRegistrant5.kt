// Stand-in for the Flutter plugin PluginRegistrant5: a plain plugin that the engine keeps, with no Dart side here.
package startup

import io.flutter.embedding.engine.plugins.FlutterPlugin

class PluginRegistrant5 : FlutterPlugin
