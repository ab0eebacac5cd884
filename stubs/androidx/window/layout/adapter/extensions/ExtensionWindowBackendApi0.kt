// Stand-in for androidx.window's backend with no window extensions: the consumer gets an empty layout.
package androidx.window.layout.adapter.extensions

import androidx.core.util.Consumer

object ExtensionWindowBackendApi0 {
    @Suppress("UNCHECKED_CAST")
    fun a(consumer: Consumer<*>) = (consumer as Consumer<List<Any>>).accept(emptyList())
}
