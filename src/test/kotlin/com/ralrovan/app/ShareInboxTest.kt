/*
 * Tests for the share queue on "ralrovan/share". Each test launches MainActivity with a shared
 * text, sends further intents with newIntent, and reads the queue with "pending". "pending"
 * answers a list of maps holding "text" and "id", and "ack" with an id removes that item. The
 * heard list records every method native code invokes on the Dart side, and each queued share adds
 * one "changed" call.
 */
package com.ralrovan.app

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShareInboxTest {
    private val launch = intentFor("see https://example.org/launch")
    private val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
    private val heard = mutableListOf<String>()
    /**
     * The listener is installed after setup(), so the "changed" call for the launch share reaches
     * it through the messenger's buffer.
     */
    private val dart = DartSide(controller.get()) { channel, call -> heard += "$channel ${call.method}" }

    private fun pending() = (dart.call("ralrovan/share", "pending").value as List<*>).map { it as Map<*, *> }

    private fun texts() = pending().map { it["text"] }

    @Test
    fun sharesAtLaunchAndWhileRunningAreQueuedAndDartIsTold() {
        controller.newIntent(intentFor("and https://example.org/second"))
        assertEquals(listOf("see https://example.org/launch", "and https://example.org/second"), texts())
        assertEquals(listOf("ralrovan/share changed", "ralrovan/share changed"), heard)
    }

    @Test
    fun deepLinkIsQueued() {
        controller.newIntent(intentFor("nutagchat://post?id=7"))
        assertEquals("nutagchat://post?id=7", texts()[1])
    }

    @Test
    fun ackedItemLeavesTheQueueAndItsIntentIsNotQueuedAgain() {
        // Acking the launch item and then sending the same intent again leaves the queue empty and
        // adds no second "changed", so heard keeps only its first entry.
        dart.call("ralrovan/share", "ack", pending()[0]["id"])
        controller.newIntent(launch)
        assertEquals(emptyList<Any>(), texts())
        assertEquals(1, heard.size)
    }

    @Test
    fun textsOutsideTheRulesAreDropped() {
        // Four intents are dropped here, leaving only the launch share. They are a text over 8192
        // characters, a text with an http but no https link, a nutagchat link to "other", and a
        // text/html share.
        listOf(
            "https://example.org/" + "x".repeat(8192),
            "no link, only http://example.org",
            "nutagchat://other?id=1",
        ).forEach { controller.newIntent(intentFor(it)) }
        controller.newIntent(Intent(Intent.ACTION_SEND).setType("text/html").putExtra(Intent.EXTRA_TEXT, "https://example.org"))
        assertEquals(1, texts().size)
    }

    @Test
    fun queuedIdIsNotQueuedTwiceAndTheQueueHoldsTwenty() {
        // The launch intent, sent again while its item is still queued, does not add a second
        // item. Then 25 new shares on top still leave only 20 queued.
        controller.newIntent(launch)
        assertEquals(1, texts().size)
        repeat(25) { controller.newIntent(intentFor("https://example.org/$it")) }
        assertEquals(20, texts().size)
    }

    @Test
    fun onlyTheNewest128AckedIdsAreRemembered() {
        // Acking the launch item and then 128 more makes 129 acked ids. Only the newest 128 are
        // kept, so the launch id is forgotten and queues again. intents[0] is still among the kept
        // ids, so it stays out of the queue.
        dart.call("ralrovan/share", "ack", pending()[0]["id"])
        val intents = (1..128).map { intentFor("https://example.org/$it") }
        intents.forEach {
            controller.newIntent(it)
            dart.call("ralrovan/share", "ack", pending()[0]["id"])
        }
        controller.newIntent(intents[0])
        controller.newIntent(launch)
        assertEquals(listOf("see https://example.org/launch"), texts())
    }
}
