// Stand-in for the Flutter plugin JniPlugin: a plain plugin that the engine keeps, with no Dart side here.
package com.github.dart_lang.jni

import io.flutter.embedding.engine.plugins.FlutterPlugin

class JniPlugin : FlutterPlugin
