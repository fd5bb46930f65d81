/*
 * Checks the App's ad helpers under Robolectric: the pt region's native slot filled from the web
 * API's custom ad, an interstitial whose show fails, and the native counter kept in preferences.
 */
package com.master.lui.oneblock

import android.app.Activity
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import nativetemplates.TemplateView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdsTest {

    @Test
    fun regionPtShowsTheCustomAdFromTheWebApiWhenNoAdLoads() {
        Host.launch("pt")
        val template = Host.list(Host.next()).getChildAt(0).findViewById<TemplateView>(R.id.nativeAd)
        // Polls until the template's first TextView has text, then compares all of its child texts
        // in order.
        val shown = Host.loopUntil { template.children.map { (it as TextView).text.toString() }.toList().takeIf { it[0].isNotEmpty() } }
        assertEquals(listOf("Block Party", "Build together with friends", "Play"), shown)
    }

    @Test
    fun interstitialThatFailsToShowLetsTheCallerGoOnAndIsDropped() {
        val splash = Host.launch() as FragmentActivity
        App.mInterstitialAd = object : InterstitialAd() {
            override fun show(activity: Activity) {
                // Fails synchronously inside show, so showInter must call back and clear the ad
                // without any looper run.
                fullScreenContentCallback?.onAdFailedToShowFullScreenContent(AdError("The app is not in the foreground."))
            }
        }
        var goOn = false
        App.showInter(splash) { goOn = it }
        assertTrue(goOn)
        assertNull(App.mInterstitialAd)
    }

    @Test
    fun nativeCountAddsUpAndIsReadBackAtStart() {
        App.setNatCount(1)
        App.setNatCount(1)
        assertEquals(2, App.preferences.getInt("nativeCount", 0))
        App.preferences.edit().putInt("nativeCount", 5).apply()
        (Host.app as App).onCreate()
        // The onCreate call before this re-reads the stored count, so this increment starts from 5
        // and gives 6.
        App.setNatCount(1)
        assertEquals(6, App.preferences.getInt("nativeCount", 0))
    }
}
