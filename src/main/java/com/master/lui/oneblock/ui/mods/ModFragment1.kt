/*
 * Shows one mod's details: images, an HTML description and two native ad slots, with a button that
 * moves the hosting ModActivity on to ModFragment2. The view model is shared with the activity,
 * and its localMod supplies everything displayed here. Ads come from App.loadNative, which can
 * deliver a custom ad through its callback or a native ad through the returned observable. Each
 * delivery path fills the same TemplateView. When App.isCom or App.isEs is set, moving on first
 * passes through an ad dialog.
 */
package com.master.lui.oneblock.ui.mods

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.master.lui.oneblock.App
import com.master.lui.oneblock.BaseViewModelFactory
import com.master.lui.oneblock.ModViewModel
import com.master.lui.oneblock.R
import com.master.lui.oneblock.adapters.PhotoAdapter
import nativetemplates.TemplateView

class ModFragment1 : Fragment() {

    /**
     * Scoped to the activity, so sibling fragments of ModActivity see the same instance. The
     * factory runs only when no ModViewModel exists yet, and lazy defers requireActivity until
     * first access, after the fragment is attached.
     */
    val viewModel: ModViewModel by lazy {
        ViewModelProviders.of(
            requireActivity(),
            BaseViewModelFactory { ModViewModel(requireActivity()) }
        ).get(ModViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_mod, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Either the callback or the observer can supply the ad for the top slot nativeAd0.
        App.loadNative(requireContext(), "click3_opisanie1", "show3_opisanie1") { customNativeAd ->
            view?.findViewById<TemplateView>(R.id.nativeAd0)?.setCustomNativeAd(customNativeAd)
        }.observeForever { nativeAd ->
            if (!isAdded) return@observeForever
            // The isAdded check above returns early once the fragment has left its activity, so
            // requireContext and view are not used after detachment. A null emission leaves the
            // slot unchanged.
            nativeAd?.let { view!!.findViewById<TemplateView>(R.id.nativeAd0)?.setNativeAd(it) }

            // The second slot is requested only inside the first observer, so it loads after the
            // first result arrives, and each further emission starts another request.
            App.loadNative(requireContext(), "click4_opisanie2", "show4_opisanie2") { customNativeAd ->
                view?.findViewById<TemplateView>(R.id.nativeAd)?.setCustomNativeAd(customNativeAd)
            }.observeForever { nativeAd ->
                if (!isAdded) return@observeForever
                nativeAd?.let { view!!.findViewById<TemplateView>(R.id.nativeAd)?.setNativeAd(it) }

            }
        }

        // With no localMod, nothing is filled in and the button gets no listener.
        viewModel.localMod?.let {
            // Without images the list keeps no adapter and shows nothing.
            it.images?.let { images ->
                view!!.findViewById<RecyclerView>(R.id.viewPager).layoutManager =
                    LinearLayoutManager(requireContext())
                view!!.findViewById<RecyclerView>(R.id.viewPager).adapter =
                    PhotoAdapter(requireContext(), images)
            }

            // Html.fromHtml renders the markup in the mod text rather than showing the tags.
            view!!.findViewById<TextView>(R.id.itemDescription).text =
                Html.fromHtml(it.text)

            view!!.findViewById<TextView>(R.id.buttonNext)
                .setOnClickListener {
                 // With both flags false, navigation is immediate. Otherwise a spinner shows until
                 // an ad result arrives, then a dialog appears.
                 if(!App.isCom && !App.isEs)   (requireActivity() as ModActivity).setModFragment(ModFragment2())
                    else {
                     (requireActivity() as ModActivity).showProgress()
                     // Both branches hide the progress and build the same dialog, so navigation is
                     // reached whichever way the ad arrives.
                     App.loadNative(requireContext(), "click7_all", "show7_all") { customNative ->
                         if (!isAdded) return@loadNative
                         (requireActivity() as ModActivity).hideProgress()
                         val view = LayoutInflater.from(requireContext())
                             .inflate(R.layout.dialod_download_2, null, false)
                         view.findViewById<TemplateView>(com.master.lui.furniture.R.id.nativeAd)
                             ?.setCustomNativeAd(customNative)
                         val dialog =
                             AlertDialog.Builder(requireContext())
                                 .setView(view).show()
                         // Clearing the window background leaves only the inflated layout's own
                         // background visible.
                         dialog.window?.setBackgroundDrawable(null)
                         view.findViewById<TextView>(com.master.lui.furniture.R.id.buttonInstall).setOnClickListener {
                             dialog.dismiss()
                             (requireActivity() as ModActivity).setModFragment(ModFragment2())
                         }
                     }.observeForever { nativeAd ->
                         if (!isAdded) return@observeForever
                         (requireActivity() as ModActivity).hideProgress()
                         val view = LayoutInflater.from(requireContext())
                             .inflate(R.layout.dialod_download_2, null, false)
                         val nativeTemplate = view.findViewById<TemplateView>(com.master.lui.furniture.R.id.nativeAd)
                         // A missing ad or template still shows the dialog, so the install button
                         // can always continue to ModFragment2.
                         if (nativeAd != null && nativeTemplate != null) {
                             nativeTemplate.setNativeAd(nativeAd)
                         }
                         val dialog =
                             AlertDialog.Builder(requireContext())
                                 .setView(view).show()
                         dialog.window?.setBackgroundDrawable(null)
                         // Dismissing before the fragment swap keeps the dialog from staying on
                         // screen over the next step.
                         view.findViewById<TextView>(com.master.lui.furniture.R.id.buttonInstall).setOnClickListener {
                             dialog.dismiss()
                             (requireActivity() as ModActivity).setModFragment(ModFragment2())
                         }
                     }
                 }


                }
        }


    }
}
