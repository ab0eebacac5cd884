// Stand-in for a library's reply adapter: it hands the Dart side's answer to the callback.
package callbacks

class CallbackAdapter(val callback: (Any?) -> Unit, kind: Int) : (Any?) -> Unit {
    override fun invoke(answer: Any?) = callback(answer)
}
