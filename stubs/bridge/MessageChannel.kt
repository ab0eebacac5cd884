// Stand-in for a library's queued action and message channel; send hands the message to the Dart side
// through the messenger.
package bridge

import io.flutter.plugin.common.BinaryMessenger

class QueuedAction(@JvmField val action: Runnable)

class MessageChannel(val messenger: BinaryMessenger, val name: String, codec: Any?, taskQueue: Any?) {
    fun send(message: Any?, reply: (Any?) -> Unit) = messenger.send(name, message, reply)
}
