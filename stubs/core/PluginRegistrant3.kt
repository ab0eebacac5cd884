// Stand-in for the Flutter plugin PluginRegistrant3: a plain plugin that the engine keeps, with no Dart side here.
package core

import io.flutter.embedding.engine.plugins.FlutterPlugin

class PluginRegistrant3 : FlutterPlugin
