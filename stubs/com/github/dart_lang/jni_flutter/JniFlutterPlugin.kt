// Stand-in for the Flutter plugin JniFlutterPlugin: a plain plugin that the engine keeps, with no Dart side here.
package com.github.dart_lang.jni_flutter

import io.flutter.embedding.engine.plugins.FlutterPlugin

class JniFlutterPlugin : FlutterPlugin
