// Stand-in for androidx.webkit's start-up: it tells the callback that start-up finished.
package androidx.webkit

object WebViewCompat {
    interface WebViewStartUpCallback {
        fun onSuccess()
    }

    fun a(callback: WebViewStartUpCallback) = callback.onSuccess()
}
