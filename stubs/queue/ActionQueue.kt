// Stand-in for a library's action queue: the state that ActionRunnable kind 1 reads.
package queue

class ActionQueue {
    val pending = mutableListOf<Any>()
    var current: Any? = null
}
