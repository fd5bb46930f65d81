/*
 * Shows one image that Glide loads from a URL passed in the fragment arguments. getInstance stores
 * the URL under the "patch" key. onActivityCreated reads that key back and starts the load once
 * the view exists. A request listener takes over delivery. On success it puts the drawable on the
 * image view itself and hides the progress bar. On failure it consumes the event.
 */
package com.master.lui.oneblock.ui

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.master.lui.oneblock.R

class FragmentImage : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_image, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // url is null when the fragment was created without getInstance, since only getInstance
        // sets the "patch" argument.
        val url: String? = arguments?.getString("patch")
        Glide.with(this)
            .load(url)
            .listener(object : RequestListener<Drawable> {
                // Returning true marks the failure as handled, so Glide does not pass it on to the
                // image view target, and the progress bar keeps its current state.
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                    return true
                }

                // Sets the image manually and hides the loading indicator once the resource arrives
                override fun onResourceReady(resource: Drawable?, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                    resource?.let {
                        requireView().findViewById<ImageView>(R.id.image).setImageDrawable(it)
                    }
                    requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                    // Returning true tells Glide the resource was handled, so it does not set the
                    // drawable on the target a second time.
                    return true
                }

            })
            .into(requireView().findViewById<ImageView>(R.id.image))
    }


    companion object {
        fun getInstance(url: String): Fragment {
            val fragment = FragmentImage()
            val arguments = Bundle()
            arguments.putString("patch", url)
            fragment.arguments = arguments
            return fragment
        }
    }
}
