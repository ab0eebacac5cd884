// Stand-in for a Flutter engine platform class; the engine is not here, so g has nothing to change.
package io.flutter.plugin.platform

class r {
    fun g(enabled: Boolean) {}
}
