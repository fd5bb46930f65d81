/*
 * Checks that the launcher activity, after its splash, goes on to start MainActivity.
 */
package com.master.lui.oneblock

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherReachesMainActivity() {
        Host.launch()
        assertTrue(Host.next() is MainActivity)
    }
}
