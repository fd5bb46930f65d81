/*
 * Shows the downloadable files of the mod held in the activity-scoped ModViewModel and leads the
 * user from picking a file to ModFragment3. Setup runs in onActivityCreated. It fills the nativeAd
 * template and shows an interstitial. It registers a receiver for "message_progress" broadcasts
 * and marks files already on disk. It preloads a native ad for the install dialog and binds the
 * list. Row taps go to the hosting ModActivity's startDownload, optionally behind an ad dialog.
 * Progress broadcasts then drive the activity's progress indicator until a finished one switches
 * to ModFragment3. The receiver exists from this setup until onDestroyView unregisters it.
 */
package com.master.lui.oneblock.ui.mods

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.rewarded.RewardedAd
import com.master.lui.oneblock.App
import com.master.lui.oneblock.BaseViewModelFactory
import com.master.lui.oneblock.ModViewModel
import com.master.lui.oneblock.R
import com.master.lui.oneblock.adapters.DownloadAdapter
import com.master.lui.oneblock.model.Download
import com.master.lui.oneblock.service.FileUtil
import com.master.lui.oneblock.service.ProgressDownload
import kotlinx.android.synthetic.main.fragment_mod_2.*
import nativetemplates.TemplateView

class ModFragment2 : Fragment() {

    override fun onCreateView( inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_mod_2, container, false)
    }

    /**
     * Setup lives here rather than in onCreateView because the view model and the receiver both
     * need the host activity, and the synthetic view references need the inflated layout.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The lambda passes its value to setCustomNativeAd, while the returned observable delivers
        // ads for setNativeAd; both paths fill the same template view.
        val nativ1 = App.loadNative(requireContext(), "click5_install", "show5_install"){
            nativeAd?.setCustomNativeAd(it)
        }
        // observeForever is not bound to any lifecycle, so a late emission could arrive after the
        // fragment is detached; the isAdded check stops it from touching views then.
        nativ1.observeForever { ad ->
            if (!isAdded) return@observeForever
            ad?.let {
                nativeAd?.setNativeAd(it)
            }
        }
        App.showInter(requireActivity()){}
        // Everything below depends on localMod; when it is null no receiver is registered and the
        // list is never bound.
        val mod = viewModel.localMod
        mod?.let {
            // Marks a download as finished once its progress broadcast reaches 100
            receiver = object: BroadcastReceiver(){
                override fun onReceive(context: Context?, intent: Intent?) {
                    intent?.let {
                        val item: ProgressDownload = intent.getSerializableExtra("item") as ProgressDownload
                        (recyclerDownloads?.adapter as DownloadAdapter?)?.let { downloadAdapter ->
                            for (i in  0..downloadAdapter.list.lastIndex){
                                val download = downloadAdapter.list[i]
                                if (download.fileName==item.id){
                                    // A broadcast with progress 42 only keeps the progress
                                    // indicator visible; one with 100 or more completes the row.
                                    if (item.progress<100 ) {
                                        (requireActivity() as ModActivity).showProgress()
                                    } else {
                                        // The row is flagged and stored in the shared view model
                                        // before the fragment switch, the same order onDone uses.
                                        download.download = true
                                        viewModel.download = download
                                        (requireActivity() as ModActivity).hideProgress()
                                        downloadAdapter.notifyItemChanged(i)
                                        (requireActivity() as ModActivity).setModFragment(ModFragment3())
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The action string must match what the download sender broadcasts, and
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
            ContextCompat.registerReceiver(requireActivity(), receiver, IntentFilter("message_progress"), ContextCompat.RECEIVER_NOT_EXPORTED)

            mod.downloads?.let {
                for (download in it){
                    // Existence on disk decides each row's initial state before the adapter binds,
                    // so files fetched earlier show as done without a new download.
                    download.download = FileUtil.getFile(requireContext(), download.fileName).exists()
                }
                // Preloading stores the ad in nativDialog so the install dialog can open at once;
                // a failed load leaves it null, which sends onDownload to the fallback load below.
                AdLoader.Builder(requireContext(), getString(R.string.nativ_dialog2))
                    .forNativeAd { nativeAd ->
                        nativDialog = nativeAd
                    }
                    .withAdListener(object : AdListener() {
                        override fun onAdFailedToLoad(adError: LoadAdError) {
                            super.onAdFailedToLoad(adError)
                        }
                    })
                    .build().loadAd(AdRequest.Builder().build())

                recyclerDownloads?.layoutManager = LinearLayoutManager(requireContext())

                recyclerDownloads?.adapter = DownloadAdapter(requireContext(), it, object: DownloadAdapter.DownloadListener{
                    // When any of the App flags is set, the download is gated by a dialog carrying
                    // a native ad; otherwise it starts immediately.
                    override fun onDownload(download: Download, position: Int) {
                        if (App.isRu || App.isCom||App.isDe||App.isPT){
                            (requireActivity() as ModActivity).showProgress()
                            // Uses the preloaded ad when it has arrived, hiding the progress
                            // indicator just shown and opening the dialog right away.
                            nativDialog?.let {
                                (requireActivity() as ModActivity).hideProgress()
                                val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialod_download_3, null, false)
                                view?.findViewById<TemplateView>(com.master.lui.furniture.R.id.nativeAd)?.setNativeAd(it)
                                view?.findViewById<TextView>(com.master.lui.furniture.R.id.itemTitle)?.text = download.title
                                val dialog = AlertDialog.Builder(requireContext())
                                    .setView(view)
                                    .show()
                                // The dialog is dismissed first, and isAdded is checked because
                                // the dialog can outlive the fragment; the interstitial is shown
                                // before startDownload receives the mod and the tapped position.
                                view?.findViewById<TextView>(com.master.lui.furniture.R.id.buttonInstall)?.setOnClickListener {
                                    dialog.dismiss()
                                    if (!isAdded) return@setOnClickListener
                                    App.showInter(requireActivity()){}
                                    (requireActivity() as ModActivity).startDownload(mod, position)
                                }
                            }
                            // Reaching here means the preload has not delivered yet or failed, so
                            // a fresh ad is requested and the progress indicator stays up until it
                            // answers.
                            if (nativDialog == null){
                                // This lambda path builds the dialog around a custom ad, guarded
                                // by isAdded since it may run after the fragment is gone.
                                val nativ = App.loadNative(requireContext(), R.string.nativ_dialog2, "click6_dialoginstall", "show6_dialoginstall"){
                                    if (!isAdded) return@loadNative
                                    (requireActivity() as ModActivity).hideProgress()
                                    val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialod_download_3, null, false)
                                    view?.findViewById<TemplateView>(com.master.lui.furniture.R.id.nativeAd)?.setCustomNativeAd(it)
                                    view?.findViewById<TextView>(com.master.lui.furniture.R.id.itemTitle)?.text = download.title
                                    val dialog = AlertDialog.Builder(requireContext())
                                        .setView(view)
                                        .show()
                                    view?.findViewById<TextView>(com.master.lui.furniture.R.id.buttonInstall)?.setOnClickListener {
                                        dialog.dismiss()
                                        if (!isAdded) return@setOnClickListener
                                        App.showInter(requireActivity()){}
                                        (requireActivity() as ModActivity).startDownload(mod, position)
                                    }
                                }
                                // The observer path builds the dialog even when ad is null,
                                // leaving the template empty but keeping the title and install
                                // button usable.
                                nativ.observeForever { ad ->
                                    if (!isAdded) return@observeForever
                                    (requireActivity() as ModActivity).hideProgress()
                                    val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialod_download_3, null, false)
                                    ad?.let {
                                        view?.findViewById<TemplateView>(com.master.lui.furniture.R.id.nativeAd)?.setNativeAd(it)
                                    }
                                    view?.findViewById<TextView>(com.master.lui.furniture.R.id.itemTitle)?.text = download.title
                                    val dialog = AlertDialog.Builder(requireContext())
                                        .setView(view)
                                        .show()
                                    view?.findViewById<TextView>(com.master.lui.furniture.R.id.buttonInstall)?.setOnClickListener {
                                        dialog.dismiss()
                                        if (!isAdded) return@setOnClickListener
                                        App.showInter(requireActivity()){}
                                        (requireActivity() as ModActivity).startDownload(mod, position)
                                    }
                                }
                            }

                        } else {
                            (requireActivity() as ModActivity).startDownload(mod, position)
                        }
                    }

                    // Tapping a row that is already downloaded skips the download and moves
                    // straight to ModFragment3 with that row stored in the view model.
                    override fun onDone(download: Download, position: Int) {
                        viewModel.download = download
                        (requireActivity() as ModActivity).setModFragment(ModFragment3())
                    }
                })
            }
        }
    }

    // The receiver is registered with each view, so it goes with the view.
    override fun onDestroyView() {
        super.onDestroyView()
        // Nulling the field after unregistering lets the next onActivityCreated register a new
        // receiver, and a repeated call does not unregister twice.
        receiver?.let { requireActivity().unregisterReceiver(it) }
        receiver = null
    }

    /**
     * Non-null only between registration in onActivityCreated and onDestroyView.
     */
    var receiver: BroadcastReceiver? = null
    var mRewardedAd: RewardedAd? = null
    /**
     * Scoped to the activity so all fragments of ModActivity share localMod and the chosen
     * download; lazy so it is built on first use, after the fragment is attached.
     */
    val viewModel: ModViewModel by lazy {  ViewModelProviders.of(requireActivity(), BaseViewModelFactory {
        ModViewModel(requireActivity())
    } )[ModViewModel::class.java] }
    /**
     * Filled by the preload in onActivityCreated and read by onDownload to choose between an
     * immediate dialog and a fresh ad load.
     */
    var nativDialog: NativeAd? = null
}
