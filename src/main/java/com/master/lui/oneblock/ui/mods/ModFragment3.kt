/*
 * Shows one mod's detail screen: its title, an image pager, a native ad, and buttons that open the
 * mod's downloaded file in another app or go back. The mod and its download come from a view model
 * shared with the host activity, so another screen must fill them before this fragment's view is
 * built. If no app can open the file, a dialog with a separate ad appears while the activity's
 * progress indicator is shown. A rating prompt opens each time the view is built until the user
 * submits four stars or more.
 */
package com.master.lui.oneblock.ui.mods

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.master.lui.oneblock.App
import com.master.lui.oneblock.BaseViewModelFactory
import com.master.lui.oneblock.ModViewModel
import com.master.lui.oneblock.R
import com.master.lui.oneblock.model.Download
import com.master.lui.oneblock.model.Image
import com.master.lui.oneblock.service.FileUtil
import com.master.lui.oneblock.ui.FragmentImage
import nativetemplates.TemplateView

class ModFragment3 : Fragment() {

    /**
     * Scoped to the activity, so this fragment sees the same instance and data as anything else
     * using that activity's provider; the factory runs only when no instance exists yet.
     */
    val viewModel: ModViewModel by lazy {
        ViewModelProviders.of(requireActivity(),
            BaseViewModelFactory { ModViewModel(requireActivity()) })
            .get(ModViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_mod_3, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The callback places a custom ad, while the returned observable delivers a regular native
        // ad. `observeForever` is not tied to a lifecycle, so the `isAdded` check stops
        // `requireView` from running after the fragment is gone.
        App.loadNative(requireContext(),"click7_all","show7_all"){ nativeCustom ->
            view?.findViewById<TemplateView>(R.id.nativeAd)?.setCustomNativeAd(nativeCustom)
        }.observeForever { nativeAd ->
            if (!isAdded) return@observeForever
            nativeAd?.let {
                requireView().findViewById<TemplateView>(R.id.nativeAd)?.setNativeAd(it)
            }
        }

        // With no mod loaded, the title, pager and buttons are left unset, but the rating prompt
        // still runs.
        viewModel.localMod?.let {localMod ->
            requireActivity().findViewById<TextView>(R.id.itemTitle).text = localMod.title

            localMod.images?.let {
                val viewPager = requireView().findViewById<ViewPager>(R.id.viewPager)
                viewPager.adapter = PageAdapter(requireContext(),
                        childFragmentManager,it)
            }

            requireView().findViewById<TextView>(R.id.buttonInstall).setOnClickListener {
                installMod(viewModel.download)
            }

            requireView().findViewById<TextView>(R.id.buttonNext).setOnClickListener {
                requireActivity().onBackPressed()
            }
        }
        showRateDialog()
    }
    /**
     * Builds one `FragmentImage` per image URL, so the page count is always the list size.
     */
    class PageAdapter(var context: Context, fragmentManager: FragmentManager,var list: List<Image>)  :
        FragmentStatePagerAdapter( fragmentManager) {

        override fun getCount(): Int {
            return list.size
        }

        override fun getItem(position: Int): Fragment {
            return FragmentImage.getInstance(list[position].url)
        }
    }
    /**
     * A null download does nothing.
     */
    fun installMod(download: Download?){
        if (download == null) return
        val file = FileUtil.getFile(requireContext(), download.fileName)
        val fileName = file.name
        // The authority is the package name plus ".provider", and it must match a provider
        // declared in the manifest, or `getUriForFile` throws.
        val fileUri = FileProvider.getUriForFile(
                requireContext(),
                requireActivity().packageName + ".provider",
                file
        )

        // Takes everything from the last dot onward, dot included: for "pack.zip" the type becomes
        // "application/.zip".
        val extension = fileName.substring(fileName.lastIndexOf("."))
        val intent = Intent(Intent.ACTION_VIEW).apply {
            this.setDataAndType(fileUri, "application/$extension")
            this.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // Without the read grant, the receiving app could not open the content URI.
            this.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try {

            requireActivity().startActivity(intent)
        }catch (ex: ActivityNotFoundException){
            (requireActivity() as? ModActivity)?.showProgress()

            // Reached only when no installed app handles the intent; the progress indicator stays
            // up until one of the ad callbacks below runs.
            val rootError = LayoutInflater.from(requireContext()).inflate(R.layout.dialod_error,null,false)
            val templateError = rootError.findViewById<TemplateView>(com.master.lui.furniture.R.id.nativeAd)
            val dialog = AlertDialog.Builder(requireContext())
                    .setView(rootError)
                    .show()

            // Both paths hide the progress and make the dialog cancelable once any ad arrives.
            // This observer is bound to the view lifecycle, unlike the one in `onActivityCreated`.
            App.loadNative(requireContext(),R.string.nativ_exit
                    ,"clickexit_all","showexit_all"){ nativeCustom ->
                if (!isAdded) return@loadNative
                (requireActivity() as? ModActivity)?.hideProgress()
                dialog.setCancelable(true)
                templateError?.setCustomNativeAd(nativeCustom)
            }.observe(viewLifecycleOwner) { nativeAd ->
                (requireActivity() as? ModActivity)?.hideProgress()
                dialog.setCancelable(true)
                nativeAd?.let {
                    templateError?.setNativeAd(it)
                }
            }
        }
    }
    private fun showRateDialog(){

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // The flag defaults to true, so the prompt appears until a high rating turns it off.
        if (!sharedPreferences.getBoolean("show_rate_key",true)) return
        val rootRate = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_rate_mod,null,false)
        val ratingBar = rootRate.findViewById<RatingBar>(R.id.rating_bar)

        val templateRate = rootRate.findViewById<TextView>(R.id.textRate)

        val rateNo = rootRate.findViewById<TextView>(R.id.rateNo)


        val dialog = AlertDialog.Builder(requireContext())
                .setView(rootRate)
                .show()

        // Ratings below four only close the dialog and store nothing, so the prompt returns the
        // next time the view is created.
        rateNo.setOnClickListener {
            // Only high ratings lead to the store page; the dialog is then no longer shown
            if (ratingBar.rating >= 4){
                sharedPreferences.edit().putBoolean("show_rate_key",false).apply()
                val packageName = requireActivity().packageName
                try {
                    // Tries the store app's `market:` link first, then falls back to the web page
                    // if no app handles it.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${packageName}"))
                    startActivity(intent)
                } catch ( anfe: ActivityNotFoundException) {
                    val intent = Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=${packageName}"))
                    startActivity(intent);
                }
            }
            dialog.dismiss()
        }


    }
}
