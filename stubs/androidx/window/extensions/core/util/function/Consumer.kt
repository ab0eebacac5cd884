// Stand-in for the window extensions' consumer type.
package androidx.window.extensions.core.util.function

interface Consumer<T> {
    fun accept(t: T)
}
