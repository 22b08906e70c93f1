/*
 * main puts the command-line arguments into a system property and runs Start with JUnitCore. It
 * prints each failure's trace and exits with 0 only when the run passed. run reads the arguments
 * back and splits them into route requests and shares. It then launches the activity with the
 * shares and prints each reply. intentFor builds the intent Android would deliver for each text,
 * and the tests use it as well.
 */
package com.ralrovan.app

import android.content.Intent
import android.net.Uri
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start (./start [share or route request ...]): does the hosts' part. It launches MainActivity
 * through Robolectric as Android does, the first share as the launch intent and each later one as a
 * new intent, then, as the Dart side, calls the channels and prints each reply and each method that
 * native code invokes on the Dart side. Not run by the test command.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        @Suppress("UNCHECKED_CAST")
        val (requests, shares) = (System.getProperties()["start.args"] as Array<String>)
            .partition { it.isBlank() || it.trimStart().startsWith("{") }
        // With no shares, the activity is launched with a null intent.
        val controller = Robolectric.buildActivity(MainActivity::class.java, shares.firstOrNull()?.let(::intentFor)).setup()
        // Created after setup(), so native calls made during the launch are printed through the
        // messenger's buffer.
        val dart = DartSide(controller.get()) { channel, call -> println("native -> Dart: $channel ${call.method}") }
        shares.drop(1).forEach { controller.newIntent(intentFor(it)) }
        println("nativeTest -> ${dart.call("ralrovan/native", "nativeTest")}")
        requests.forEach { println("calculateRoute -> ${dart.call("ralrovan/native", "calculateRoute", mapOf("request" to it))}") }
        // The share queue is read and acked only when some share was given.
        if (shares.isEmpty()) return
        val pending = dart.call("ralrovan/share", "pending")
        println("pending -> $pending")
        (pending.value as List<*>).forEach {
            val id = (it as Map<*, *>)["id"]
            println("ack $id -> ${dart.call("ralrovan/share", "ack", id)}")
        }
        println("pending -> ${dart.call("ralrovan/share", "pending")}")
    }
}

/** What Android hands the app for [text]: a nutagchat:// link is viewed, any other text is shared. */
fun intentFor(text: String): Intent =
    if (text.startsWith("nutagchat://")) {
        Intent(Intent.ACTION_VIEW, Uri.parse(text))
    } else {
        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    }

fun main(args: Array<String>) {
    // System properties are shared with Robolectric's sandbox, which loads Start anew.
    System.getProperties()["start.args"] = args
    val result = JUnitCore.runClasses(Start::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
