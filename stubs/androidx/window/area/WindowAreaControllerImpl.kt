// Stand-in for androidx.window's window areas, on a device with no rear display: each session ends at once.
package androidx.window.area

interface WindowAreaSessionCallback {
    fun onSessionEnded(t: Throwable?)
}

interface WindowAreaPresentationSessionCallback {
    fun onSessionEnded(t: Throwable?)
}

object WindowAreaControllerImpl {
    fun a(callback: WindowAreaSessionCallback) = callback.onSessionEnded(null)

    fun b(callback: WindowAreaPresentationSessionCallback) = callback.onSessionEnded(null)

    class RearDisplaySessionConsumer(val appCallback: WindowAreaSessionCallback) {
        companion object {
            fun b(consumer: RearDisplaySessionConsumer) = consumer.appCallback.onSessionEnded(null)
        }
    }
}
