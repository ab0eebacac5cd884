/*
 * Installs, at most once, a default handler for uncaught exceptions that logs them under the app's
 * package name and then passes them to any previous handler.
 */
package app.platform

import android.content.Context
import android.util.Log

object ErrorLogger {
  private var installed = false

  fun initialize(context: Context) {
    if (installed) return
    installed = true
    val tag = context.packageName
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, error ->
      Log.e(tag, "Uncaught exception in ${thread.name}", error)
      previous?.uncaughtException(thread, error)
    }
  }
}
