/*
 * Shows one mod's image pager, a horizontal list of its skin downloads and a native ad slot, all
 * read from the activity-scoped ModViewModel's localMod. onActivityCreated builds the pager,
 * registers a receiver for "message_progress" broadcasts, marks downloads already on disk and
 * wires the list's listener. A download request shows an ad dialog whose install button asks
 * SkinActivity to start the download. Progress broadcasts then toggle the activity's progress
 * indicator, and at 100 the download is stored in the view model and ModFragment3 is shown. The
 * host must be a SkinActivity, since every callback casts requireActivity() to it, and the
 * receiver lives only until onDestroyView.
 */
package com.master.lui.oneblock.ui.skins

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
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.nativead.NativeAd
import com.master.lui.oneblock.App
import com.master.lui.oneblock.BaseViewModelFactory
import com.master.lui.oneblock.CustomNative
import com.master.lui.oneblock.ModViewModel
import com.master.lui.oneblock.R
import com.master.lui.oneblock.adapters.DownloadSkinAdapter
import com.master.lui.oneblock.model.Download
import com.master.lui.oneblock.model.Image
import com.master.lui.oneblock.service.FileUtil
import com.master.lui.oneblock.service.ProgressDownload
import com.master.lui.oneblock.ui.FragmentImage
import com.master.lui.oneblock.ui.mods.ModFragment3

import kotlinx.android.synthetic.main.fragment_skin.view.*

import nativetemplates.TemplateView

class SkinFragment1 : Fragment() {

    /**
     * Scoped to requireActivity(), so every fragment of the same activity that asks gets this one
     * instance. Being lazy, it is first built on access, which must come after the fragment is
     * attached or requireActivity() throws.
     */
    val viewModel by lazy {
        ViewModelProviders.of(
            requireActivity(),
            BaseViewModelFactory { ModViewModel(requireActivity()) }
        )
            .get(ModViewModel::class.java)
    }

    /**
     * Kept so onDestroyView can unregister it. It stays null when localMod is null, because no
     * receiver is then made.
     */
    var receiver: BroadcastReceiver? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_skin, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // When App.isDe is false an ad is requested. The lambda handles a CustomNative result and
        // the returned LiveData delivers a NativeAd. Because observeForever is not tied to the
        // fragment's lifecycle, the isAdded check drops results that arrive after the fragment is
        // detached.
        if (!App.isDe) {
            App.loadNative(
                requireContext(),
                "click7_all",
                "show7_all"
            ) { customNative: CustomNative ->
                view?.nativeAd?.setCustomNativeAd(customNative)
            }.observeForever(androidx.lifecycle.Observer { nativeAd: NativeAd? ->
                if (!isAdded) {
                    return@Observer
                }
                if (nativeAd != null) {
                    view?.nativeAd?.setNativeAd(nativeAd)
                }
            })
        } else {
            view?.nativeAd?.visibility = View.GONE
        }

        // With no localMod nothing below runs: no pager, no receiver and no download list.
        val mod = viewModel.localMod

        if (mod != null) {

            mod.images?.let { images ->
                view?.viewPager?.adapter = PageAdapter(childFragmentManager, images)
            }

            // Marks the matching download as finished once its progress broadcast reaches 100
            receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    if (intent != null) {
                        // Broadcasts without a ProgressDownload under "item" are ignored.
                        val item = intent.getSerializableExtra("item") as? ProgressDownload ?: return
                        view?.recyclerDownloads?.run {
                            if (adapter != null) {
                                val adapter = adapter as DownloadSkinAdapter
                                // The loop scans every row and matches fileName against item.id,
                                // so each row sharing that name is handled. Example: progress 40
                                // only shows the progress indicator. Progress 100 marks the row
                                // downloaded, stores it in the view model, hides the indicator,
                                // redraws that row and switches to ModFragment3.
                                for (index in 0 until adapter.list.size) {
                                    val download = adapter.list[index]
                                    if (download.fileName == item.id) {
                                        if (item.progress < 100) {
                                            (requireActivity() as SkinActivity).showProgress()
                                        } else {
                                            download.download = true
                                            viewModel.download = download
                                            (requireActivity() as SkinActivity).hideProgress()
                                            adapter.notifyItemChanged(index)
                                            (requireActivity() as SkinActivity).setModFragment(ModFragment3())
                                        }
                                    }
                                }


                            }
                        }
                    }
                }
            }

            // Registered on the activity with action "message_progress". RECEIVER_NOT_EXPORTED
            // limits it to broadcasts sent from within the app.
            ContextCompat.registerReceiver(
                requireActivity(),
                receiver,
                IntentFilter("message_progress"),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )

            mod.downloads?.let { downloads ->
                for (download: Download in downloads) {
                    // The downloaded flag comes from whether the file exists, so it is recomputed
                    // each time the view is built rather than trusted from the model.
                    val file = FileUtil.getFile(requireContext(), download.fileName)
                    download.download = file.exists()
                }
                view?.recyclerDownloads?.layoutManager =
                    LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
                view?.recyclerDownloads?.adapter =
                    DownloadSkinAdapter(
                        requireContext(),
                        downloads,
                        object : DownloadSkinAdapter.DownloadListener {
                            // Shows the progress indicator first, then waits for an ad. Each ad
                            // path hides the indicator, inflates its own dialog and shows it. The
                            // dialog's install button is what calls startDownload.
                            override fun onDownload(download: Download, position: Int) {


                                (requireActivity() as SkinActivity).showProgress()

                                if (!App.isDe) {
                                    App.loadNative(
                                        requireContext(),
                                        "click7_all",
                                        "show7_all"
                                    ) {
                                        // requireContext and requireActivity throw once the
                                        // fragment is detached, so a late ad result is dropped
                                        // here.
                                        if (!isAdded) return@loadNative
                                        (requireActivity() as SkinActivity).hideProgress()

                                        val view = LayoutInflater.from(requireContext())
                                            .inflate(R.layout.dialod_download_skin, null, false)
                                        view.findViewById<TemplateView>(com.master.lui.furniture.R.id.nativeAd)
                                            ?.setCustomNativeAd(it)

                                        val dialog = AlertDialog
                                            .Builder(requireContext())
                                            .setView(view)
                                            .show()

                                        view.findViewById<TextView>(com.master.lui.furniture.R.id.buttonInstall)
                                            .setOnClickListener {
                                                dialog.dismiss()
                                                // The dialog is dismissed first; the download starts
                                                // only if the fragment is still attached.
                                                if (!isAdded) return@setOnClickListener
                                                (requireActivity() as SkinActivity).startDownload(mod, position)
                                            }
                                    }.observeForever(
                                        androidx.lifecycle.Observer { nativeAd: NativeAd? ->
                                            if (!isAdded) {
                                                return@Observer
                                            }
                                            (requireActivity() as SkinActivity).hideProgress()
                                            val view = LayoutInflater.from(requireContext()).inflate(
                                                R.layout.dialod_download_skin,
                                                null,
                                                false
                                            )
                                            // With a null ad the dialog still appears, just
                                            // without an ad, so the user can still install.
                                            if (nativeAd != null) {
                                                view.findViewById<TemplateView>(com.master.lui.furniture.R.id.nativeAd)
                                                    ?.setNativeAd(nativeAd)
                                            }

                                            val dialog = AlertDialog
                                                .Builder(requireContext())
                                                .setView(view)
                                                .show()

                                            view.findViewById<TextView>(com.master.lui.furniture.R.id.buttonInstall)
                                                .setOnClickListener {
                                                    dialog.dismiss()
                                                    if (!isAdded) return@setOnClickListener
                                                    (requireActivity() as SkinActivity).startDownload(mod, position)
                                                }
                                        })
                                } else {
                                    // Without ads the download starts at once. The progress
                                    // indicator shown above stays up until a progress broadcast
                                    // hides it.
                                    view?.nativeAd?.visibility = View.GONE
                                    (requireActivity() as SkinActivity).startDownload(mod, position)
                                }


                            }

                            // Called for a row already downloaded. It skips downloading, stores
                            // the item for the next screen and moves to ModFragment3.
                            override fun onDone(download: Download, position: Int) {
                                viewModel.download = download
                                (requireActivity() as SkinActivity).setModFragment(ModFragment3())

                            }

                        }
                    )
            }
        }
    }

    // The receiver is registered with each view, so it goes with the view.
    override fun onDestroyView() {
        super.onDestroyView()
        // Unregisters from the activity because that is where onActivityCreated registered it.
        // Clearing the field stops a second unregister of the same receiver.
        receiver?.let { requireActivity().unregisterReceiver(it) }
        receiver = null
    }

    /**
     * One page per image. FragmentStatePagerAdapter can drop and rebuild page fragments as they
     * scroll out of range, so getItem must always be able to create a fresh page.
     */
    class PageAdapter(fragmentManager: FragmentManager, var list: List<Image>): FragmentStatePagerAdapter(fragmentManager) {
        override fun getCount(): Int {
            return list.size
        }

        override fun getItem(position: Int): Fragment {
            // The pager asks only for positions 0 until getCount(), so list[position] stays in
            // range. Each page is a new FragmentImage for that image's url.
            return FragmentImage.getInstance(list[position].url)
        }

    }

}
