/*
 * Shows a paged, scrolling list of mods with native ads, and opens a chosen mod either directly or
 * through a download dialog. After the view exists, onActivityCreated shows an interstitial,
 * records a one-time event, preloads a dialog ad into nativDialog and loads a list ad, and either
 * outcome of the list ad calls initAdapter. initAdapter wires the RecyclerView to a ModAdapter, a
 * scroll listener that calls getNext and an observer of the first page. The refresh flag is shared
 * by the scroll listener, the first-page observer and getNext, so that only one page request is
 * pending at a time.
 */
package com.master.lui.oneblock.ui.mods

import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.master.lui.oneblock.App
import com.master.lui.oneblock.BaseViewModelFactory
import com.master.lui.oneblock.LinearScrollListener
import com.master.lui.oneblock.MainActivity
import com.master.lui.oneblock.MainViewModel
import com.master.lui.oneblock.R
import com.master.lui.oneblock.adapters.ModAdapter
import com.master.lui.oneblock.model.Mod
import com.yandex.metrica.YandexMetrica

import kotlinx.coroutines.launch

import nativetemplates.TemplateView

class ModsFragment : Fragment() {
    /**
     * Lazy, so the view model is built on first use, when requireActivity() is valid; the factory
     * passes the activity to MainViewModel, and ViewModelProviders keeps one instance for this
     * fragment.
     */
    val viewModel: MainViewModel by lazy {
        ViewModelProviders.of(this, BaseViewModelFactory { MainViewModel(requireActivity()) })
            .get(MainViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    /**
     * Set only by the first loader in onActivityCreated and null until that ad arrives or if it
     * fails; onShow checks it at tap time to choose a path.
     */
    var nativDialog: NativeAd? = null
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The callback is empty, so nothing here waits for the interstitial.
        App.showInter(requireActivity()) {}

        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // A one-time flag in default preferences: on the first run the key reads false, is set to
        // true and the event is sent, and every later run skips it.
        if (!defaultSharedPreferences.getBoolean("1_list",false)){
            defaultSharedPreferences.edit().putBoolean("1_list",true).apply()
            YandexMetrica.reportEvent("1_list")
        }
        // This loader only fills nativDialog, and its failure handler only calls super, so a
        // failed load leaves nativDialog null and taps fall back to App.loadNative.
        AdLoader.Builder(requireContext(), getString(R.string.nativ_dialog1))
            .forNativeAd { ad ->
                nativDialog = ad
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    super.onAdFailedToLoad(adError)
                }
            }).build().loadAd(
                AdRequest.Builder().build()
            )


        // Both answers build the adapter, which touches views, in this view's scope on the main
        // thread; an answer that comes after the view is gone does nothing.
        val viewScope = viewLifecycleOwner.lifecycleScope
        AdLoader.Builder(requireContext(), getString(R.string.nativ_spisok))
            .forNativeAd { ad ->
                Log.e("tr", "Load forNativeAd")
                viewScope.launch {
                    initAdapter(ad)
                }
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    super.onAdFailedToLoad(adError)
                    Log.e("tr", "Load onAdFailedToLoad")
                    viewScope.launch { initAdapter(null) }
                }
            }).build().loadAd(
                AdRequest.Builder().build()
            )

    }

    /**
     * Must run after the view exists, because it uses requireView. It sets the layout manager
     * before the adapter, and the adapter starts with an empty list that the getMods observer
     * fills.
     */
    fun initAdapter(nativeAd: NativeAd?) {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(requireActivity())
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter =
            ModAdapter(requireContext(),nativeAd,arrayListOf<Mod>(),
                object : ModAdapter.OnShowDialog {
                    override fun onShow(item: Mod) {
                        // Only when App.isDe holds and neither isRu nor isPT does the mod
                        // open directly with no dialog.
                        if (!App.isRu && App.isDe && !App.isPT) {
                            ModActivity.showActivity(requireActivity() as MainActivity,item)
                        } else {
                            (requireActivity() as MainActivity).showProgress()
                            // The cached ad lets the dialog open at once, and every tap reuses the
                            // same nativDialog object.
                            if (nativDialog != null){
                                val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
                                // "2_dialog" follows the same one-time rule as "1_list" and is
                                // shared by all three dialog paths, so the event is sent by
                                // whichever dialog shows first.
                                if (!defaultSharedPreferences.getBoolean("2_dialog",false)){
                                    defaultSharedPreferences.edit().putBoolean("2_dialog",true).apply()
                                    YandexMetrica.reportEvent("2_dialog")
                                }
                                (requireActivity() as MainActivity).hideProgress()
                                // Inflated with no parent because the AlertDialog hosts the view;
                                // the ids inside it come from com.master.lui.furniture.R.
                                val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialod_download_mod,null,false)
                                view.findViewById<TemplateView>(com.master.lui.furniture.R.id.nativeAd)?.setNativeAd(
                                    nativDialog
                                )
                                val dialog = AlertDialog.Builder(requireContext()).setView(view).show()
                                // The dialog is dismissed before ModActivity opens with the tapped
                                // item.
                                view.findViewById<TextView>(com.master.lui.furniture.R.id.buttonInstall).setOnClickListener {
                                    dialog.dismiss()
                                    ModActivity.showActivity(requireActivity() as MainActivity,item)
                                }
                            }
                            if (nativDialog == null){
                                // A fresh dialog ad is loaded from the same ad unit. Both the
                                // trailing callback and the observer on the returned value build
                                // the same dialog, and each returns early once the fragment is no
                                // longer added, so the require calls that follow are not reached
                                // on a detached fragment.
                                App.loadNative(requireContext(),R.string.nativ_dialog1,"click2_dialog","show2_dialog"){
                                    if (!isAdded) return@loadNative
                                    val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
                                    if (!defaultSharedPreferences.getBoolean("2_dialog",false)){
                                        defaultSharedPreferences.edit().putBoolean("2_dialog",true).apply()
                                        YandexMetrica.reportEvent("2_dialog")
                                    }
                                    (requireActivity() as MainActivity).hideProgress()
                                    val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialod_download_mod,null,false)
                                    view.findViewById<TemplateView>(com.master.lui.furniture.R.id.nativeAd)?.setCustomNativeAd(it)
                                    val dialog = AlertDialog.Builder(requireContext()).setView(view).show()
                                    view.findViewById<TextView>(com.master.lui.furniture.R.id.buttonInstall).setOnClickListener {
                                        dialog.dismiss()
                                        ModActivity.showActivity(requireActivity() as MainActivity,item)
                                    }
                                }.observeForever {
                                    if (!isAdded){
                                        return@observeForever
                                    }
                                    val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
                                    if (!defaultSharedPreferences.getBoolean("2_dialog",false)){
                                        defaultSharedPreferences.edit().putBoolean("2_dialog",true).apply()
                                        YandexMetrica.reportEvent("2_dialog")
                                    }
                                    (requireActivity() as MainActivity).hideProgress()
                                    val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialod_download_mod,null,false)
                                    val templateView = view.findViewById<TemplateView>(com.master.lui.furniture.R.id.nativeAd)
                                    // The ad goes into the template only when both the value and
                                    // the view are non-null; otherwise the dialog shows without an
                                    // ad.
                                    if (it != null && templateView != null){
                                        templateView.setNativeAd(it)
                                    }
                                    val dialog = AlertDialog.Builder(requireContext()).setView(view).show()
                                    view.findViewById<TextView>(com.master.lui.furniture.R.id.buttonInstall).setOnClickListener {
                                        dialog.dismiss()
                                        ModActivity.showActivity(requireActivity() as MainActivity,item)
                                    }
                                }
                            }
                        }
                    }

                    override fun actionItem(item: Mod, position: Int) {
                        if (item.fav) {
                            // item.fav is read as the adapter passes it: true stores the mod
                            // through dbProvider and false removes it.
                            viewModel.dbProvider.insert(item)
                        } else {
                            viewModel.dbProvider.delete(item)
                        }
                    }

                })
        // The cast holds because the line above set a LinearLayoutManager on this same
        // RecyclerView.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setOnScrollListener(object :
            LinearScrollListener(requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager as LinearLayoutManager) {
            override fun loadMoreItems() {
                getNext()
            }

            override fun isLoading(): Boolean {
                // While refresh is true the listener treats a page as pending and does not call
                // loadMoreItems.
                return refresh
            }
        })
        // Set before the first page is observed, so scrolling during the first load does not call
        // getNext.
        refresh = true
        // Each emission hides the spinner, replaces the whole adapter list and redraws every row,
        // while this view lives.
        viewModel.getMods().observe(viewLifecycleOwner) {
            refresh = false
            // The progress bar is hidden on the first emission and stays hidden after later ones.
            requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.recyclerView)
                ?.let { recyclerView ->
                    (recyclerView.adapter as ModAdapter?).apply {
                        // The adapter keeps the emitted list itself, so later getNext pages are
                        // appended into this same list; with no adapter, nothing happens.
                        this?.list = it
                        this?.notifyDataSetChanged()
                    }
                }
        }
    }

    /**
     * Starts false, but initAdapter sets it to true before any page can arrive.
     */
    var refresh = false
    fun getNext() {
        // Stays true until the next page arrives, so scrolling meanwhile asks for no other page.
        refresh = true
        // Each call observes the result of getNextMods with this view's lifecycle, so the observer
        // stops when the view is destroyed.
        viewModel.getNextMods().observe(viewLifecycleOwner) {
            refresh = false
            val rv = requireView().findViewById<RecyclerView>(R.id.recyclerView) ?: return@observe
            (rv.adapter as ModAdapter?)?.apply {
                // Only the new rows are announced. For example, with 20 rows and a page of 10, pos
                // is 20 and rows 20 to 29 are inserted without rebinding the first 20.
                val pos = list.size
                list.addAll(it)
                notifyItemRangeInserted(pos, it.size)
            }
        }
    }
}
