/*
 * Shows an app-open ad when the whole process comes to the foreground. In init it registers as a
 * process lifecycle observer, whose ON_START calls showAdIfAvailable, and as activity lifecycle
 * callbacks that track currentActivity for showing. showAdIfAvailable shows the cached appOpenAd
 * if one is loaded and none is on screen; otherwise it calls fetchAd. A start with no cached ad
 * only begins a load, so the ad can appear at a later start. After dismissal the ad is dropped and
 * another one is fetched.
 */
package com.master.lui.oneblock

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd

class AppOpenManager(var myApplication: App?) : LifecycleObserver,
    Application.ActivityLifecycleCallbacks {

    /**
     * The activity most recently started or resumed, used as the host when showing.
     */
    var currentActivity: Activity? = null
    private var appOpenAd: AppOpenAd? = null
    private var loadCallback: AppOpenAd.AppOpenAdLoadCallback? = null
    private var isShowingAd = false

    init {
        // With a null application, only the process observer is registered.
        myApplication?.registerActivityLifecycleCallbacks(this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    /**
     * The process-level ON_START fires when the app returns to the foreground after all activities
     * have stopped, not on every activity start.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        showAdIfAvailable()
    }



    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        currentActivity = null
    }

    /**
     * Loads a portrait ad for the unit in R.string.open. Success caches the ad; failure only logs
     * and leaves appOpenAd as it was.
     */
    fun fetchAd() {
        loadCallback = object : AppOpenAd.AppOpenAdLoadCallback() {
            override fun onAdLoaded(ad: AppOpenAd) {
                super.onAdLoaded(ad)
                appOpenAd = ad
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                super.onAdFailedToLoad(loadAdError)
                Log.e("tr", "error up")
            }
        }

        val request = getAdRequest()
        // With no application, nothing is loaded.
        myApplication?.resources?.getString(R.string.open)?.let {
            AppOpenAd.load(
                myApplication!!, it, request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback
            )
        }


    }

    private fun getAdRequest(): AdRequest {
        return AdRequest.Builder().build()
    }

    fun isAdAvailable(): Boolean {
        return appOpenAd != null
    }

    fun showAdIfAvailable() {
        Log.e("tr", "show Ad $currentActivity")
        if (!isShowingAd && isAdAvailable()) {
            val fullScreenContentCallback: FullScreenContentCallback =
                object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        // Cleared before fetchAd, so isAdAvailable stays false until the new ad
                        // arrives.
                        appOpenAd = null
                        isShowingAd = false
                        fetchAd()
                    }

                    override fun onAdShowedFullScreenContent() {
                        // Set only once the ad is actually shown, which blocks a second show while
                        // it is on screen.
                        isShowingAd = true
                    }

                    // A failure leaves the ad cached and isShowingAd false, so the next start
                    // tries to show the same ad again.
                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {}
                }
            appOpenAd!!.fullScreenContentCallback = fullScreenContentCallback
            appOpenAd!!.show(currentActivity!!)
        } else {

            // Reached when no ad is cached or one is already showing; either case starts a new
            // load.
            fetchAd()
        }
    }

}
