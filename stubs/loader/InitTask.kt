// Stand-in for the Flutter engine's loader: the engine is not here, so the font manager has nothing to prefetch.
package loader

class FlutterJNI {
    fun prefetchDefaultFontManager() {}
}

class FlutterLoader {
    val flutterJni = FlutterJNI()
}

class InitTask(val loader: FlutterLoader)
