/*
 * Runs one of several unrelated deferred jobs on a single target, picked by the integer kind, so
 * one Runnable type can be posted to handlers or threads for all of them. Kind 0 moves from the
 * splash screen to the main activity, kind 1 drains an action queue, and kind 9 releases collected
 * web view instances and then reposts the manager's release task. The remaining kinds only pass
 * the target to one library call. The target must have the type its kind expects, or run throws
 * ClassCastException.
 */
package app.platform

import android.content.Intent
import androidx.core.util.Consumer
import androidx.webkit.WebViewCompat
import androidx.window.area.WindowAreaControllerImpl
import androidx.window.area.WindowAreaPresentationSessionCallback
import androidx.window.area.WindowAreaSessionCallback
import androidx.window.layout.adapter.extensions.ExtensionWindowBackendApi0
import bridge.MessageChannel
import bridge.QueuedAction
import callbacks.CallbackAdapter
import com.byazt.no.JobRunner
import com.byazt.no.PendingJob
import com.renbera.sdotz.MainActivity
import com.renbera.sdotz.SplashActivity
import io.flutter.plugin.platform.r
import loader.InitTask
import queue.ActionQueue
import webview.InstanceManager
import webview.InstanceManagerApi
import webview.RemoveReferenceCallback
import webview.WeakInstanceReference

class ActionRunnable(
  @JvmField val target: Any?,
  @JvmField val kind: Int
) : Runnable {

  override fun run() {
    when (kind) {
      0 -> {
        val activity = target as SplashActivity
        // A splash activity that is already finishing is skipped, so a late or repeated post
        // cannot start a second MainActivity.
        if (!activity.isFinishing) {
          val intent = Intent(activity, MainActivity::class.java)
          // Extras the splash was launched with are carried over to MainActivity; when there are
          // none, nothing is copied.
          activity.intent?.extras?.let { intent.putExtras(it) }
          activity.startActivity(intent)
          // Zero animation resources make the switch happen with no transition.
          activity.overridePendingTransition(0, 0)
          activity.finish()
        }
      }

      1 -> {
        val queue = target as ActionQueue
        val list = queue.pending
        // The loop stops as soon as queue.current is non-null, which an action may set while it
        // runs, and the actions behind it stay queued.
        while (list.isNotEmpty() && queue.current == null) {
          (list[0] as QueuedAction).action.run()
          // The head is removed only after it has run, so it is still at index 0 while it
          // executes.
          list.removeAt(0)
        }
      }
      // Kinds 2 to 8 each hand the target to exactly one call and do nothing more.
      2 -> (target as InitTask).loader.flutterJni.prefetchDefaultFontManager()
      3 -> JobRunner.runJob(target as PendingJob)
      4 -> WebViewCompat.a(target as WebViewCompat.WebViewStartUpCallback)
      5 -> WindowAreaControllerImpl.b(target as WindowAreaPresentationSessionCallback)
      6 -> WindowAreaControllerImpl.a(target as WindowAreaSessionCallback)
      7 -> WindowAreaControllerImpl.RearDisplaySessionConsumer.b(target as WindowAreaControllerImpl.RearDisplaySessionConsumer)
      8 -> ExtensionWindowBackendApi0.a(target as Consumer<*>)
      9 -> {
        // Drops collected instances and asks the Dart side to release their strong references.
        val manager = target as InstanceManager
        // Once the manager is stopped, nothing is polled and nothing is reposted, which ends the
        // periodic cleanup.
        if (!manager.stopped) {
          while (true) {
            // poll does not block and returns null when no collected reference is waiting, which
            // ends the loop.
            val reference = (manager.referenceQueue.poll() as WeakInstanceReference?) ?: break
            // A reference with no recorded id is skipped.
            val key = manager.referenceIds.remove(reference) ?: continue
            manager.strongInstances.remove(key)
            manager.weakInstances.remove(key)
            val replyHandler = CallbackAdapter(
              RemoveReferenceCallback(key),
              5
            )
            // A new channel is built for each released key, and the one-element key list is sent;
            // the reply goes to RemoveReferenceCallback through the adapter.
            val channel = MessageChannel(
              (manager.listener.target as InstanceManagerApi).binaryMessenger,
              "dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference",
              InstanceManagerApi.codec,
              null
            )
            channel.send(listOf(key), replyHandler)
          }
          // The next release pass is scheduled releaseDelay milliseconds later.
          manager.handler.postDelayed(manager.releaseTask, manager.releaseDelay)
        }
      }
      else -> (target as r).g(false)
    }
  }
}
