/*
 * DartSide stands in for Dart code in tests. It takes the binary messenger of the activity's
 * engine and installs a listener that hears every method native code invokes. It sends method
 * calls through that messenger with a Reply, which records the first answer as an outcome string.
 * call blocks by idling Robolectric's main looper until that outcome is set.
 */
package com.ralrovan.app

import android.os.Looper
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

/** Plays the Dart side of a launched activity: calls methods on its channels, hears what native code invokes. */
class DartSide(activity: FlutterActivity, hear: (channel: String, call: MethodCall) -> Unit = { _, _ -> }) {
    // The activity must already be created, as Robolectric's setup() does, or flutterEngine is
    // still null and this throws.
    private val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger

    init {
        // Setting the listener also hands it any calls native code made before this point, such as
        // those made during the activity's launch.
        messenger.dartSide = hear
    }

    /**
     * Calls [method], runs [meanwhile], then idles the main looper until the reply comes, as replies
     * come on the main thread.
     */
    fun call(channel: String, method: String, arguments: Any? = null, meanwhile: () -> Unit = {}): Reply {
        val reply = Reply()
        messenger.callFromDart(channel, method, arguments, reply)
        meanwhile()
        // If 30 seconds pass without a reply, the loop stops and the Reply comes back with a null
        // outcome, printing as "no reply".
        val deadline = System.currentTimeMillis() + 30_000
        while (reply.outcome == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return reply
    }
}

class Reply : MethodChannel.Result {
    var outcome: String? = null
    var value: Any? = null
    var errorCode: String? = null

    override fun success(result: Any?) {
        value = result
        outcome = "success: $result"
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        this.errorCode = errorCode
        outcome = "error $errorCode: $errorMessage"
    }

    override fun notImplemented() {
        outcome = "notImplemented"
    }

    override fun toString() = outcome ?: "no reply"
}
