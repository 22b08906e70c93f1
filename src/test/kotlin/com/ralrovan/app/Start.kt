package com.ralrovan.app

import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start (./start): does the hosts' part. It launches MainActivity through Robolectric as
 * Android does, then, as the Dart side, calls the channels and prints each reply and each method
 * that native code invokes on the Dart side. Not run by the test command.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = DartSide(activity) { channel, call -> println("native -> Dart: $channel ${call.method}") }
        println("nativeTest -> ${dart.call("ralrovan/native", "nativeTest")}")
    }
}

fun main() {
    val result = JUnitCore.runClasses(Start::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
