/*
 * Shows the detail screen for one Mod received in the launch intent and starts its download.
 * onCreate reads the item, shows its title and observes the view model's getMod result, placing a
 * ModFragment1 when it emits. Downloads go to DownloadService with the item and the stored
 * position. Meanwhile, the progress layout grows and shrinks with a 200 ms scale animation about
 * its centre. showActivity puts the Mod under the "item" extra this screen reads.
 */
package com.master.lui.oneblock.ui.mods

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.master.lui.oneblock.BaseViewModelFactory
import com.master.lui.oneblock.ModViewModel
import com.master.lui.oneblock.R
import com.master.lui.oneblock.model.Mod
import com.master.lui.oneblock.service.DownloadService

class ModActivity : AppCompatActivity() {

    /**
     * These hold the last item and list position passed to the two-argument startDownload, and
     * selectPosition stays 0 until then.
     */
    var selectDownload : Mod? = null
    var selectPosition = 0
    val viewModel: ModViewModel by lazy { ViewModelProviders.of(this, BaseViewModelFactory<ModViewModel> { ModViewModel(applicationContext) })[ModViewModel::class.java] }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mod)
        // The cast requires the "item" extra to hold a Mod, as showActivity provides, and this
        // line throws without it.
        val item = intent.getSerializableExtra("item") as Mod
        findViewById<TextView>(R.id.itemTitle).text = item.title

        // Each emission replaces the content with a new ModFragment1 and hides the progress
        // layout. The observer ends with this activity.
        viewModel.getMod(item).observe(this) {
            setModFragment(ModFragment1())
            findViewById<LinearLayout>(R.id.progressBarLayout)?.visibility = View.GONE
        }
    }

    /**
     * The selection is stored before delegating, so selectPosition is current when the service
     * intent is built.
     */
    fun startDownload(download: Mod,position: Int){
        selectPosition = position
        selectDownload = download
        startDownload(download)
    }

    /**
     * This sends selectPosition rather than a parameter, so a direct call reuses whatever position
     * was stored last, 0 by default.
     */
    fun startDownload(item: Mod){
        showView(findViewById<LinearLayout>(R.id.progressBarLayout))
        val intent = Intent(this, DownloadService::class.java)
        intent.putExtra("mod", item)
        intent.putExtra("position", selectPosition)
        startService(intent)
    }

    fun showProgress(){
        if (findViewById<LinearLayout>(R.id.progressBarLayout).visibility == View.GONE) showView(findViewById<LinearLayout>(R.id.progressBarLayout))
    }

    fun hideProgress(){
        if (findViewById<LinearLayout>(R.id.progressBarLayout).visibility == View.VISIBLE) hideView(findViewById<LinearLayout>(R.id.progressBarLayout))
    }

    fun showView(view: View){
        view.visibility = View.VISIBLE
        // The animation scales both axes from 0 to 1 around the view centre (pivot at 0.5 of its
        // own size). Visibility is set first so the growth can be seen.
        val scale = ScaleAnimation(0f, 1f, 0f, 1f,Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f)
        scale.duration = 200
        scale.fillAfter = true
        scale.setAnimationListener(object : Animation.AnimationListener{
            override fun onAnimationRepeat(animation: Animation?) {}
            override fun onAnimationStart(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) {
                view.clearAnimation()
            }
        })
        view.startAnimation(scale)
    }

    fun hideView(view: View){
        val scale = ScaleAnimation(1f,0f, 1f, 0f,Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f)
        scale.duration = 200
        scale.fillAfter = true
        scale.setAnimationListener(object : Animation.AnimationListener{
            override fun onAnimationRepeat(animation: Animation?) {}
            override fun onAnimationStart(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) {
                // Visibility changes only when the shrink ends. Until then the view stays VISIBLE,
                // and fillAfter holds it at scale 0.
                view.visibility = View.GONE
                view.clearAnimation()
            }
        })
        view.startAnimation(scale)
    }

    fun setModFragment(fragment: Fragment){
        // commitAllowingStateLoss lets the replacement go through even after the activity's state
        // has been saved, where commit would throw.
        supportFragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss()
    }

    companion object{
        fun showActivity(context: AppCompatActivity,mod: Mod){
            val intent = Intent(context, ModActivity::class.java)
            intent.putExtra("item", mod)
            // Request code 500 identifies this screen's result in the caller's onActivityResult.
            context.startActivityForResult(intent, 500)
        }
    }
}
