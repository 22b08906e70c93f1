/*
 * Tests that launch MainActivity through Robolectric and, through DartSide, call methods on the
 * "ralrovan/native" and "ralrovan/share" channels, checking the replies. JUnit makes a new
 * instance for each test, so each test gets its own created activity and its own DartSide. The
 * route tests send calculateRoute a map with a JSON "request" string and parse the trip JSON that
 * comes back. They also read the engine config that the activity keeps under filesDir/valhalla_v2.
 */
package com.ralrovan.app

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val dart = DartSide(activity)

    @Test
    fun launchConfiguresBothChannelsAndShowsOverTheLockScreen() {
        assertEquals(emptyList<Any>(), dart.call("ralrovan/share", "pending").value)
        assertTrue(dart.call("ralrovan/native", "nativeTest").outcome!!.startsWith("success"))
        assertTrue(shadowOf(activity).showWhenLocked)
        assertTrue(shadowOf(activity).turnScreenOn)
    }

    @Test
    fun nativeTestAnswersTheLibrarysString() {
        assertEquals("ralrovan_native: JNI bridge OK (64-bit)", dart.call("ralrovan/native", "nativeTest").value)
    }

    @Test
    fun unknownMethodsAnswerNotImplemented() {
        assertEquals("notImplemented", dart.call("ralrovan/native", "fly").outcome)
        assertEquals("notImplemented", dart.call("ralrovan/share", "fly").outcome)
    }

    private fun route(request: String, meanwhile: () -> Unit = {}) =
        dart.call("ralrovan/native", "calculateRoute", mapOf("request" to request), meanwhile)

    private val threeStops = """{"locations":[{"lat":47.92,"lon":106.92},{"lat":49.49,"lon":105.92},{"lat":46.68,"lon":113.28}]}"""

    @Test
    fun routeIsComputedFromTheCopiedTilesAndConfig() {
        // Three stops make two legs, and the trip's total length must equal the sum of the leg
        // lengths to within 1e-9.
        val trip = JSONObject(route(threeStops).value as String).getJSONObject("trip")
        val legs = trip.getJSONArray("legs")
        val sum = (0 until legs.length()).sumOf { legs.getJSONObject(it).getJSONObject("summary").getDouble("length") }
        assertEquals(2, legs.length())
        assertEquals(sum, trip.getJSONObject("summary").getDouble("length"), 1e-9)
        val dir = File(activity.filesDir, "valhalla_v2")
        val config = JSONObject(File(dir, "valhalla.json").readText()).getJSONObject("mjolnir")
        // The config's mjolnir.tile_extract must name the absolute path of tiles_v2.tar in that
        // same folder.
        assertEquals(File(dir, "tiles_v2.tar").absolutePath, config.getString("tile_extract"))
    }

    @Test
    fun blankOrRefusedRequestsAnswerErrors() {
        // A blank request is refused with INVALID_REQUEST. A request with only one location
        // reaches the engine, which needs at least two, and comes back as ROUTE_ERROR.
        assertEquals("INVALID_REQUEST", route(" ").errorCode)
        assertEquals("ROUTE_ERROR", route("""{"locations":[{"lat":47.92,"lon":106.92}]}""").errorCode)
    }

    @Test
    fun routesQueuedBeforeOnDestroyStillAnswer() {
        var second: Reply? = null
        // Each meanwhile runs before DartSide idles the looper. The second route is therefore sent
        // while the first is still pending, and the activity is destroyed while both are pending.
        // Both must still answer success.
        val first = route(threeStops) { second = route(threeStops) { controller.destroy() } }
        assertEquals(listOf("success", "success"), listOf(first, second!!).map { it.outcome!!.substringBefore(":") })
    }
}
