// Stand-in for androidx.window's activity embedding, with no split activities: the split-info list goes to the callback.
package androidx.window.embedding

interface EmbeddingInterfaceCompat {
    interface EmbeddingCallbackInterface {
        fun onSplitInfoChanged(splitInfo: List<*>)
    }
}

class EmbeddingCompat {
    companion object {
        fun a(callback: EmbeddingInterfaceCompat.EmbeddingCallbackInterface, embedding: EmbeddingCompat, splitInfo: List<*>) =
            callback.onSplitInfoChanged(splitInfo)
    }
}
