// Stand-in for the Flutter plugin PluginRegistrant6: a plain plugin that the engine keeps, with no Dart side here.
package consent

import io.flutter.embedding.engine.plugins.FlutterPlugin

class PluginRegistrant6 : FlutterPlugin
