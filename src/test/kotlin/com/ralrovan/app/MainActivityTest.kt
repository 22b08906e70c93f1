package com.ralrovan.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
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
}
