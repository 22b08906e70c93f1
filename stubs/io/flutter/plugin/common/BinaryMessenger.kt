// Stand-in for Flutter's BinaryMessenger, which no registry here serves: it carries method calls
// between the native channels and the Dart side, both ways, without encoding them.
package io.flutter.plugin.common

/**
 * A class here; Flutter's BinaryMessenger is an interface, which DartExecutor implements.
 */
class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val buffered = mutableListOf<Pair<String, MethodCall>>()

    /**
     * The Dart side: hears each method that native code invokes on a channel. Calls made before it
     * listens are held and handed to it then, as Flutter's channel buffers do.
     */
    var dartSide: ((channel: String, call: MethodCall) -> Unit)? = null
        set(listener) {
            field = listener
            if (listener == null) return
            buffered.forEach { listener(it.first, it.second) }
            buffered.clear()
        }

    internal fun sendToDart(channel: String, call: MethodCall) {
        val listener = dartSide
        if (listener != null) listener(channel, call) else buffered.add(channel to call)
    }

    /** The Dart side calls [method] on [channel]; [result] gets the reply. */
    fun callFromDart(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = handlers[channel] ?: return result.notImplemented()
        handler.onMethodCall(MethodCall(method, arguments), result)
    }
}
