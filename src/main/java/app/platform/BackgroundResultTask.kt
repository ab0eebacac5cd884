/*
 * Runs the Callable on the calling thread, then answers the Flutter reply on the activity's UI
 * thread: success with the value, or error with errorCode and the exception's message.
 */
package app.platform

import android.app.Activity
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Callable

class BackgroundResultTask(
  @JvmField val task: Callable<*>,
  @JvmField val activity: Activity,
  @JvmField val reply: MethodChannel.Result,
  @JvmField val errorCode: String,
  @JvmField val kind: Int
) : Runnable {

  override fun run() {
    val value = try {
      task.call()
    } catch (e: Exception) {
      activity.runOnUiThread { reply.error(errorCode, e.message, null) }
      return
    }
    activity.runOnUiThread { reply.success(value) }
  }
}
