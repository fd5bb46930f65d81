/*
 * Hosts the navigation screens and a scale-animated progress overlay, and makes leaving go through
 * an ad dialog. showProgress and hideProgress animate the overlay only from the matching
 * visibility. The first back press shows the overlay and a non-cancelable dialog; the
 * App.loadNative callbacks hide the overlay, allow cancelling and set back, and dismissing the
 * dialog finishes the activity.
 */
package com.master.lui.oneblock

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.findNavController
import androidx.navigation.ui.setupWithNavController
import kotlinx.android.synthetic.main.activity_main.*
import nativetemplates.TemplateView

class MainActivity : AppCompatActivity() {

    /**
     * Built on first access through BaseViewModelFactory, which is handed the application context
     * rather than this activity.
     */
    val viewModel: MainViewModel by lazy {
        ViewModelProviders.of(this, BaseViewModelFactory { MainViewModel(applicationContext) })
            .get(MainViewModel::class.java)
    }

    val handler = Handler()
    /**
     * Set by either ad callback; while false, a back press opens the exit dialog instead of
     * leaving.
     */
    var back = false

    fun showProgress() {
        // Only a GONE overlay is animated in; an INVISIBLE one stays hidden and a VISIBLE one is
        // not restarted.
        if (progressBarLayout.visibility == View.GONE) {
            showView(progressBarLayout)
        }
    }

    fun hideProgress() {
        // The overlay still reads VISIBLE during the 200 ms hide animation, because hideView sets
        // GONE only when it ends.
        if (progressBarLayout.visibility == View.VISIBLE) {
            hideView(progressBarLayout)
        }
    }

    fun showView(view: View) {
        view.visibility = View.VISIBLE
        // Grows from zero to full size in both axes around the view's own centre.
        val showAnim = ScaleAnimation(
            0f, 1f, 0f, 1f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        showAnim.duration = 200
        showAnim.fillAfter = true
        showAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(p0: Animation?) {

            }

            override fun onAnimationEnd(p0: Animation?) {
                // fillAfter keeps the end transform applied; clearing it leaves the view drawn at
                // its normal layout size.
                view.clearAnimation()

            }

            override fun onAnimationStart(p0: Animation?) {

            }

        })
        view.startAnimation(showAnim)
    }

    fun hideView(view: View) {
        val hideAnim = ScaleAnimation(
            1f, 0f, 1f, 0f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        hideAnim.duration = 200
        hideAnim.fillAfter = true
        hideAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(p0: Animation?) {
            }

            override fun onAnimationEnd(p0: Animation?) {
                // Visibility becomes GONE only after the shrink finishes, so the view keeps its
                // layout space while animating.
                view.visibility = View.GONE
                view.clearAnimation()
            }

            override fun onAnimationStart(p0: Animation?) {
            }

        })
        view.startAnimation(hideAnim)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(toolBar)
        navView.setupWithNavController(findNavController(R.id.nav_host_fragment))
        App.loadInter(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any request code counts; only RESULT_OK opens the skins destination.
        if (resultCode == Activity.RESULT_OK) {
            findNavController(R.id.nav_host_fragment).navigate(R.id.navigation_skins)
        }
    }

    override fun onBackPressed() {
        if (!back) {
            showProgress()

            val dialogView = LayoutInflater.from(this).inflate(
                R.layout.dialod_exit,
                null,
                false
            )
            val template: TemplateView? = dialogView.findViewById(com.master.lui.furniture.R.id.nativeAd)

            val dialog = AlertDialog.Builder(this)
                .setView(dialogView)
                .show()
            dialog.setCancelable(false)
            dialog.setOnDismissListener {
                finish()
            }

            // The trailing lambda and the observer reach the same end state: overlay hidden,
            // dialog cancelable, back set.
            App.loadNative(
                this,
                R.string.nativ_exit,
                "clickexit_all",
                "showexit_all"
            ) {
                hideProgress()
                dialog.setCancelable(true)
                template?.setCustomNativeAd(it)
                back = true
            }.observeForever {
                dialog.setCancelable(true)
                hideProgress()
                // template is null when the inflated layout has no view with that id; a null value
                // leaves it untouched.
                if (it != null && template != null) {
                    template.setNativeAd(it)
                }
                back = true
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
