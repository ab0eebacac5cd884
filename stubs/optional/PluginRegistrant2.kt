// Stand-in for the Flutter plugin PluginRegistrant2: a plain plugin that the engine keeps, with no Dart side here.
package optional

import io.flutter.embedding.engine.plugins.FlutterPlugin

class PluginRegistrant2 : FlutterPlugin
