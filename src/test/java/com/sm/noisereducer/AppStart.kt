/*
 * A Robolectric test that starts AdDataServer and the Host providers, launches the app, moves from
 * the first activity to the next, and prints that screen. It checks that the next activity is
 * MainActivity with its five entry views shown, and that a non-empty font.rnnn exists under
 * StoragePaths.baseDir.
 */
package com.sm.noisereducer

import app.util.StoragePaths
import com.sm.noisereducer.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.host.AdDataServer
import stubs.host.Host
import java.io.File

/**
 * The app's start: the launcher activity, as a phone would start it, up to the home screen,
 * which it prints. Run alone with `mvn -B -ntp test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        AdDataServer.start()
        Host.startProviders()
        val splash = Host.launch()
        val home = Host.next(splash)
        println(Host.screen(home))
        assertEquals(MainActivity::class.java, home.javaClass)
        for (id in intArrayOf(R.id.clNoiseReduction, R.id.ivConvert, R.id.ivTrim, R.id.ivRecordAudio, R.id.ivMyWork)) {
            // isShown also requires every ancestor to be visible, so a hidden container fails this
            // check too.
            assertTrue(home.findViewById<android.view.View>(id).isShown)
        }
        assertTrue(File(StoragePaths.baseDir + "/font/font.rnnn").length() > 0)
    }
}
