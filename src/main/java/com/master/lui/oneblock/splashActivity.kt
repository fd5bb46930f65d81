/*
 * Runs the startup screen. It asks MainViewModel to check the tds_url resource and sets App flags
 * according to which address the result contains. If any flag matched, an app-open ad is loaded,
 * and init runs whether that ad loads or fails; otherwise init runs at once. init either waits for
 * a native ad with a Next button, backed by a 7-second fallback, or shows an interstitial and then
 * opens MainActivity. init and onDestroy share the handler and runnable, so a pending fallback is
 * cancelled when the activity ends.
 */
package com.master.lui.oneblock

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.nativead.NativeAd
import com.yandex.metrica.YandexMetrica
import nativetemplates.TemplateView

class splashActivity : AppCompatActivity() {
    /**
     * The model is built lazily by the factory, using the application context rather than the
     * activity.
     */
    val viewModel: MainViewModel by lazy {
        ViewModelProviders.of(this, BaseViewModelFactory {
            MainViewModel(applicationContext)
        }).get(MainViewModel::class.java)
    }
    val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        val url = getString(R.string.tds_url)
        viewModel.checkTds(url).observeForever {
            // observeForever is not tied to the lifecycle, so the observer can still fire after
            // the activity is destroyed.
            if (isDestroyed) return@observeForever
            YandexMetrica.reportEvent("0_splash")
            Log.e("tr", "location $it")
            App.isAdd = true
            val act: AppCompatActivity = this
            // isAdd is set to true first and reset only when nothing matches; the first match
            // wins, so a result containing the .ru address sets only isRu.
            when {
                it.contains("https://www.google.ru/") -> App.isRu = true
                it.contains("https://www.google.pt/") -> App.isPT = true
                it.contains("https://www.google.com/") -> App.isCom = true
                it.contains("https://www.google.es/") -> App.isEs = true
                it.contains("https://www.google.de/") -> App.isDe = true
                else -> App.isAdd = false
            }
            // The interstitial is loaded in every case, before the app-open branch is chosen.
            App.loadInter(act)
            if (App.isAdd)
                AppOpenAd.load(
                    act,
                    resources.getString(R.string.open),
                    AdRequest.Builder().build(),
                    AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                    object : AppOpenAd.AppOpenAdLoadCallback() {

                        override fun onAdLoaded(ad: AppOpenAd) {
                            super.onAdLoaded(ad)
                            // init is called before show, so navigation is set up while the ad is
                            // on screen.
                            init()
                            ad.show(act)
                        }

                        override fun onAdFailedToLoad(adError: LoadAdError) {
                            super.onAdFailedToLoad(adError)
                            Log.e("tr", "error up")
                            // A failed load still calls init, so the splash moves on without the
                            // ad.
                            init()
                        }

                    }
                )
            else
                init()
        }
    }

    fun init() {
        // Only isRu or isPT take the native-ad path; the other flags, or no match, go to the
        // interstitial.
        if (App.isRu || App.isPT) {
            // If no native ad arrives within 7000 ms, the runnable opens MainActivity.
            handler.postDelayed(runnable, 7000)
            App.loadNative(
                this,
                R.string.nativ_splash,
                "click_splash",
                "show_splash"
            ) {
            }.observeForever {
                if (isDestroyed) return@observeForever
                // A null emission is ignored, so the fallback timer stays armed.
                if (it != null) {
                    findViewById<TemplateView>(R.id.nativeAd).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.layoutLoading).visibility =
                        View.GONE
                    // Cancels the fallback so that only the Next button leaves the screen once the
                    // ad is shown.
                    handler.removeCallbacks(runnable)
                    findViewById<TemplateView>(R.id.nativeAd)?.setNativeAd(it)
                    findViewById<TextView>(R.id.buttonNext).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.buttonNext).setOnClickListener {
                        startActivity(Intent(this, MainActivity::class.java))
                        App.showInter(this,{})
                        finish()
                    }
                }
            }
        } else {
            // Here MainActivity opens only from the interstitial's completion callback.
            App.showInter(this){
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }

        }
    }

    val runnable = Runnable {
        startActivity(Intent(this, MainActivity::class.java))
        App.showInter(this,{})
        finish()
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onDestroy() {
        // Removes a pending fallback so it can't start MainActivity after this activity is gone.
        handler.removeCallbacks(runnable)
        super.onDestroy()
    }
}
