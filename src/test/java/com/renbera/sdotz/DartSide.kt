/*
 * DartReply records what the app answers to a method call, and launchApp and call stand in for the
 * Dart side. launchApp idles one second so the splash hand-off starts MainActivity, then builds
 * MainActivity from that intent; call invokes the handler registered for the app-control channel
 * and idles the main looper until the reply is done or waitMillis runs out.
 */
package com.renbera.sdotz

import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

// Plays the Dart side of the app: launches it as the launcher does and calls its method channel.

class DartReply : MethodChannel.Result {
    var done = false
    var value: Any? = null
    var errorCode: String? = null
    var notImplemented = false

    override fun success(result: Any?) {
        done = true
        value = result
    }

    /**
     * Keeps the message in value so toString shows it; the details are dropped.
     */
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        done = true
        this.errorCode = errorCode
        value = errorMessage
    }

    override fun notImplemented() {
        done = true
        notImplemented = true
    }

    override fun toString() = when {
        !done -> "no reply yet"
        notImplemented -> "not implemented"
        errorCode != null -> "error $errorCode: $value"
        else -> "$value"
    }
}

fun launchApp(): MainActivity {
    val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    val next = shadowOf(splash).nextStartedActivity
    return Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
}

fun MainActivity.call(method: String, url: String? = null, waitMillis: Long = 0): DartReply {
    val reply = DartReply()
    // getValue throws if no handler was registered under that name.
    val handler = flutterEngine.dartExecutor.binaryMessenger.handlers.getValue("fanhua/app_control")
    handler.onMethodCall(MethodCall(method, url?.let { mapOf("url" to it) }), reply)
    // With waitMillis 0 the loop body runs once: one idle and no sleep.
    val deadline = System.currentTimeMillis() + waitMillis
    do {
        shadowOf(Looper.getMainLooper()).idle()
        if (!reply.done && waitMillis > 0) Thread.sleep(5)
    } while (!reply.done && System.currentTimeMillis() < deadline)
    return reply
}
