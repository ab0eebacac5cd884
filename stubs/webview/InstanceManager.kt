// Stand-in for the webview plugin's instance manager: the state that ActionRunnable kind 9 releases.
package webview

import android.os.Handler
import android.os.Looper
import android.util.Log
import app.platform.ActionRunnable
import io.flutter.plugin.common.BinaryMessenger
import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference

class InstanceManager(api: InstanceManagerApi) {
    var stopped = false
    val referenceQueue = ReferenceQueue<Any>()
    val referenceIds = HashMap<WeakInstanceReference, Long>()
    val strongInstances = HashMap<Long, Any>()
    val weakInstances = HashMap<Long, WeakInstanceReference>()
    val listener = InstanceManagerListener(api)
    val handler = Handler(Looper.getMainLooper())
    val releaseTask = ActionRunnable(this, 9)
    val releaseDelay = 3000L

    init {
        handler.postDelayed(releaseTask, releaseDelay)
    }
}

class InstanceManagerListener(val target: Any?)

class WeakInstanceReference(instance: Any, queue: ReferenceQueue<Any>) : WeakReference<Any>(instance, queue)

class InstanceManagerApi(val binaryMessenger: BinaryMessenger) {
    companion object {
        val codec = Any()
    }
}

class RemoveReferenceCallback(val key: Long) : (Any?) -> Unit {
    override fun invoke(answer: Any?) {
        if (answer is List<*> && answer.size > 1) Log.e("InstanceManager", "Failed to remove reference $key: $answer")
    }
}
