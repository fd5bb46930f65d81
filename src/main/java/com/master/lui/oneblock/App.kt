/*
 * Sets up analytics, the app-open ad manager and the shared preferences when the process starts,
 * and keeps process-wide ad state in a companion object. Interstitials go into one shared slot,
 * mInterstitialAd. showInter uses the ad and clears the slot, then loadInter fills it again after
 * the ad is dismissed or when the slot is empty. Native ads are requested by loadNativeAd. The
 * public loadNative overloads pass its LiveData values on into a fresh LiveData, and when isAdd is
 * false they make no request and post null instead. onCreate must assign preferences before
 * setOpenCount or setNatCount run, because both write through it.
 */
package com.master.lui.oneblock

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.master.lui.oneblock.rest.RestProvider
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig

class App : Application() {

    /**
     * Order matters here: preferences is assigned before the stored counters are read from it.
     * loadInter runs last and only requests an ad if isAdd is already true at this point.
     */
    override fun onCreate() {
        super.onCreate()
        // Creating an extended library configuration.
        val config = YandexMetricaConfig.newConfigBuilder(getString(R.string.yandex)).build()
        // Initializing the metric.
        YandexMetrica.activate(applicationContext, config)
        YandexMetrica.enableActivityAutoTracking(this)
        // The constructor registers the manager for activity and process lifecycle events. Keeping
        // it in the companion holds a reference to it for the whole process.
        appOpenManager = AppOpenManager(this)
        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // On a first launch both keys are missing, so the counters start at 0.
        openCount = preferences.getInt("open_count", 0)
        nativeCount = preferences.getInt("nativeCount", 0)
        loadInter(this)
    }

    companion object {

        /**
         * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
         */
        lateinit var preferences: SharedPreferences

        var appOpenManager: AppOpenManager? = null
        var isRu = false
        /**
         * When true, a failed native ad load falls back to a custom ad from RestProvider instead
         * of posting null.
         */
        var isPT = false
        var isDe = false
        var isEs = false
        /**
         * Gates all ad loading in this object: when false, loadInter does nothing and loadNative
         * posts null without any request.
         */
        var isAdd = false
        var isCom = false
        /**
         * Holds at most one ready interstitial, and null means none is ready. The load callbacks
         * set it, and showInter clears it once the ad shows or fails to show.
         */
        var mInterstitialAd: InterstitialAd? = null

        private var openCount = 0

        private var nativeCount = 0

        /**
         * The listener only ever gets true: when the ad appears on screen or fails to show, or at
         * once when no ad is cached.
         */
        fun showInter(context: FragmentActivity, listener: (Boolean) -> Unit) {
            if (mInterstitialAd != null) {
                mInterstitialAd?.fullScreenContentCallback =
                    object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            // The listener has already run from onAdShowedFullScreenContent, so
                            // dismissal only starts the next load.
                            loadInter(context)
                        }

                        override fun onAdFailedToShowFullScreenContent(p0: AdError) {
                            // The ad that failed is dropped, so the next call loads another one.
                            mInterstitialAd = null
                            listener.invoke(true)
                        }

                        override fun onAdShowedFullScreenContent() {
                            // Cleared as soon as the ad appears, so a showInter call before
                            // dismissal takes the else branch and does not show it again.
                            mInterstitialAd = null
                            listener.invoke(true)
                        }
                    }
                mInterstitialAd?.show(context)
            } else {
                // The caller continues at once, and a load starts so a later call can find an ad.
                listener(true)
                loadInter(context)
            }
        }

        /**
         * Loads asynchronously, and the callback overwrites the shared slot. With two loads in
         * flight, whichever finishes last decides the value, and a failure sets the slot to null
         * even if an earlier load had filled it.
         */
        fun loadInter(context: Context) {
            if (isAdd) {
                val adRequest = AdRequest.Builder().build()
                InterstitialAd.load(
                    context,
                    context.resources.getString(R.string.inter_1),
                    adRequest,
                    object : InterstitialAdLoadCallback() {
                        override fun onAdFailedToLoad(adError: LoadAdError) {
                            mInterstitialAd = null
                        }

                        override fun onAdLoaded(interstitialAd: InterstitialAd) {
                            mInterstitialAd = interstitialAd
                        }
                    })
            }
        }

        /**
         * Same as the overload below, but with the ad unit fixed to the R.string.nativ10 resource.
         * Values arrive through postValue, so observers see them later on the main thread,
         * including the null from the no-ads branch.
         */
        fun loadNative(
            context: Context,
            text_click: String,
            text_show: String,
            listener: (CustomNative) -> Unit
        ): MutableLiveData<NativeAd?> {
            val data = MutableLiveData<NativeAd?>()
            if (isAdd) {
                val loadNative = loadNativeAd(context, R.string.nativ10, text_click, text_show) {
                    listener.invoke(it)
                }
                // Passes each value from the inner LiveData on to the returned one, including the
                // null posted after a failed load.
                loadNative.observeForever {
                    data.postValue(it)
                }
            } else {
                data.postValue(null)
            }
            return data
        }

        /**
         * id is the string resource holding the ad unit id.
         */
        fun loadNative(
            context: Context,
            id: Int,
            text_click: String,
            text_show: String,
            listener: (CustomNative) -> Unit
        ): MutableLiveData<NativeAd?> {
            val data = MutableLiveData<NativeAd?>()
            if (isAdd) {
                val loadNative = loadNativeAd(context, id, text_click, text_show) {
                    listener.invoke(it)
                }
                loadNative.observeForever {
                    data.postValue(it)
                }
            } else {
                data.postValue(null)
            }
            return data
        }

        /**
         * The returned LiveData gets the ad on success. On failure it gets null, unless isPT is
         * true, in which case the result depends on the RestProvider response. text_show becomes
         * an analytics event name for each loaded ad.
         */
        private fun loadNativeAd(
            context: Context, id: Int,
            text_click: String, text_show: String,
            listener: (CustomNative) -> Unit
        ): MutableLiveData<NativeAd?> {
            val data = MutableLiveData<NativeAd?>()
            var adLoader = AdLoader.Builder(
                context,
                context.resources.getString(id)
            )
                .forNativeAd { ad ->
                    setNatCount(1)
                    data.postValue(ad)
                    // Two events per load: one names the ad unit string, the other is the caller's
                    // text_show.
                    YandexMetrica.reportEvent("loadNat ${context.resources.getString(id)}")
                    YandexMetrica.reportEvent(text_show)
                }
                .withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        super.onAdFailedToLoad(adError)
                        // Example: if isPT is true and RestProvider delivers a CustomNative, only
                        // the listener gets it and data receives no value. If it delivers null,
                        // data gets null.
                        if (isPT) {
                            val customLiveData = RestProvider().getCustom()
                            customLiveData.observeForever {
                                if (it != null)
                                    listener.invoke(it)
                                if (it == null)
                                    data.postValue(null)
                            }
                        } else {
                            data.postValue(null)
                        }
                    }
                }).build()
            adLoader.loadAd(AdRequest.Builder().build())
            return data
        }

        /**
         * Adds the argument to the running total and saves it with apply, which writes to disk
         * asynchronously.
         */
        fun setOpenCount(openCount: Int) {
            this.openCount += openCount
            preferences.edit().putInt("open_count", this.openCount).apply()
            when (this.openCount) {
                1 -> {
                }
                3 -> {
                }
            }
        }

        /**
         * Adds count to the stored total and saves it, then reports "nat1", "nat2" or "nat3" when
         * the new total is exactly 1, 2 or 3. Example: a stored 2 plus 1 gives 3 and reports
         * "nat3"; a total of 4 or more reports nothing.
         */
        fun setNatCount(count: Int) {
            this.nativeCount += count
            preferences.edit().putInt("nativeCount", this.nativeCount).apply()
            when (this.nativeCount) {
                1 -> {
                    YandexMetrica.reportEvent("nat" + nativeCount)
                }
                2 -> {
                    YandexMetrica.reportEvent("nat" + nativeCount)
                }
                3 -> {
                    YandexMetrica.reportEvent("nat" + nativeCount)
                }
            }
        }
    }
}
