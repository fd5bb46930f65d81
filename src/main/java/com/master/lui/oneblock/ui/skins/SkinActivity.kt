/*
 * Displays the Mod passed in the launching intent: its title is set at once, and the view model's
 * result for it brings in the list fragment. Downloads go through startDownload, which first
 * requests any missing storage read or write permission. Once both are held, it shows an
 * interstitial, reveals the loading overlay and hands the mod and its list position to
 * DownloadService. selectPosition and selectDownload keep the pending download across the
 * permission dialog so onRequestPermissionsResult can resume it, and showView and hideView scale
 * the overlay in and out around its centre.
 */
package com.master.lui.oneblock.ui.skins

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.master.lui.oneblock.App
import com.master.lui.oneblock.BaseViewModelFactory
import com.master.lui.oneblock.ModViewModel
import com.master.lui.oneblock.R
import com.master.lui.oneblock.model.Mod
import com.master.lui.oneblock.service.DownloadService

class SkinActivity : AppCompatActivity() {

    /**
     * Created on first access, which happens in onCreate; the factory builds ModViewModel with the
     * application context, and the instance is scoped to this activity.
     */
    val viewModel by lazy {
        ViewModelProviders.of(
            this, BaseViewModelFactory { ModViewModel(applicationContext) })
            .get(ModViewModel::class.java)
    }

    companion object {
        /**
         * Starts the screen for a result with request code 500; the mod travels under the key
         * "item", which onCreate reads back.
         */
        fun showActivity(context: AppCompatActivity, mod: Mod) {
            val intent = Intent(context, SkinActivity::class.java)
            intent.putExtra("item", mod)
            context.startActivityForResult(intent, 500)
        }
    }

    var selectPosition = 0
    var selectDownload: Mod?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mod)
        // The cast throws if the intent carries no "item" extra.
        val item = intent.getSerializableExtra("item") as Mod
        findViewById<TextView>(R.id.itemTitle).text = item.title
        // Every emission replaces the fragment with a fresh SkinFragment1 and hides the loading
        // overlay, while this activity lives.
        viewModel.getMod(item).observe(this) {
            setModFragment(SkinFragment1())
            findViewById<LinearLayout>(R.id.progressBarLayout)?.visibility = View.GONE
        }


    }

    /**
     * Stores the position and mod before delegating, so a download blocked by the permission
     * dialog can be resumed later with the same values.
     */
    fun startDownload(download: Mod, position: Int) {
        selectPosition = position
        selectDownload = download
        startDownload(download)
    }

    /**
     * A direct call sends whatever selectPosition was last stored, which is 0 if the two-argument
     * overload never ran.
     */
    fun startDownload(item: Mod) {
        val permissionArray = ArrayList<String>()

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permissionArray.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permissionArray.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        // If anything is missing, only the request is made and no download starts here;
        // onRequestPermissionsResult resumes it.
        if (permissionArray.size > 0) {
            ActivityCompat.requestPermissions(
                this,
                permissionArray.toTypedArray(),
                PERMISSION_REQUEST_CODE
            )
        } else {
            // The callback is empty, so the service starts without waiting for the interstitial to
            // close.
            App.showInter(this) {}
            showView(findViewById<LinearLayout>(R.id.progressBarLayout))
            val intent = Intent(this, DownloadService::class.java)
            intent.putExtra("mod", item)
            intent.putExtra("position", selectPosition)
            startService(intent)
        }
    }

    private val PERMISSION_REQUEST_CODE = 155

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Both permissions are checked again from the system instead of from grantResults, so a
        // permission granted earlier still counts. The download resumes only if selectDownload was
        // set by the two-argument overload.
        if (PERMISSION_REQUEST_CODE == requestCode) {
            val readAccepted = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
            val writeAccepted = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
            if (writeAccepted && readAccepted)
                selectDownload?.let {
                    startDownload(it)
                }
        }
    }

    fun showProgress() {
        // Animates only from GONE, so repeated calls while the overlay is visible do not restart
        // the scale-in.
        if (findViewById<LinearLayout>(R.id.progressBarLayout).visibility == View.GONE)
            findViewById<LinearLayout>(R.id.progressBarLayout).let { showView(it) }
    }

    fun hideProgress() {
        // The overlay stays VISIBLE until the 200 ms hide finishes, so a second call in that
        // window starts the shrink again.
        if (findViewById<LinearLayout>(R.id.progressBarLayout).visibility == View.VISIBLE)
            findViewById<LinearLayout>(R.id.progressBarLayout).let { hideView(it) }
    }

    fun showView(view: View) {
        view.visibility = View.VISIBLE
        // Grows both axes from 0 to 1 around the view's centre, since the pivot is 0.5 of its own
        // size.
        val animation = ScaleAnimation(
            0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF,
            0.5f, Animation.RELATIVE_TO_SELF, 0.5f
        )
        animation.duration = 200
        animation.fillAfter = true
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {

            }

            override fun onAnimationEnd(animation: Animation?) {
                // Clearing drops the filled-after transform, leaving the view at its normal full
                // size.
                view.clearAnimation()
            }

            override fun onAnimationRepeat(animation: Animation?) {

            }

        })
        view.startAnimation(animation)
    }

    fun hideView(view: View) {
        val animation = ScaleAnimation(
            1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF,
            0.5f, Animation.RELATIVE_TO_SELF, 0.5f
        )
        animation.duration = 200
        animation.fillAfter = true
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {

            }

            override fun onAnimationEnd(animation: Animation?) {
                // GONE is applied only after the shrink ends, so the animation stays visible while
                // it plays.
                view.visibility = View.GONE
                view.clearAnimation()
            }

            override fun onAnimationRepeat(animation: Animation?) {

            }

        })
        view.startAnimation(animation)

    }

    fun setModFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.content_frame, fragment)
            .commitAllowingStateLoss()
    }

}
