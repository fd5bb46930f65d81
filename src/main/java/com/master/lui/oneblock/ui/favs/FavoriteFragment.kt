/*
 * Lists the user's saved favorites, reusing the home layout with a ModAdapter that starts empty.
 * After a two-second delay, the adapter is filled from the view model's getFavs and the progress
 * bar is hidden. Tapping an item opens the mod or the skin screen. The item action deletes the
 * favorite through the view model's database provider and removes it from the adapter's list.
 */
package com.master.lui.oneblock.ui.favs

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.master.lui.oneblock.BaseViewModelFactory
import com.master.lui.oneblock.MainActivity
import com.master.lui.oneblock.MainViewModel
import com.master.lui.oneblock.R
import com.master.lui.oneblock.adapters.ModAdapter
import com.master.lui.oneblock.model.Mod
import com.master.lui.oneblock.ui.mods.ModActivity
import com.master.lui.oneblock.ui.skins.SkinActivity

class FavoriteFragment : Fragment() {

    /**
     * The view model is created on first access and scoped to this fragment, and the factory
     * builds it around the host activity.
     */
    val viewModel: MainViewModel by lazy { ViewModelProviders.of(this, BaseViewModelFactory<MainViewModel> { MainViewModel(requireActivity()) })[MainViewModel::class.java] }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(requireActivity())

        val modAdapter = ModAdapter(requireContext(), null, ArrayList<Mod>(),  object : ModAdapter.OnShowDialog{
            override fun onShow(item: Mod) {
                // Any type containing the substring "mod" opens ModActivity, and every other type
                // opens SkinActivity. Both calls cast the host to MainActivity, so the fragment
                // must live in one.
                if (item.type.contains("mod")){
                    ModActivity.showActivity(requireActivity() as MainActivity,item)
                } else {
                    SkinActivity.showActivity(requireActivity() as MainActivity,item)
                }
            }

            // Removes the favorite from the database and from the shown list
            override fun actionItem(item: Mod, position: Int) {
                viewModel.dbProvider.delete(item)
                requireView().findViewById<RecyclerView>(R.id.recyclerView)?.let {
                    (it.adapter as ModAdapter?)?.let { adapter ->
                        adapter.list.removeAt(position)
                        adapter.notifyDataSetChanged()
                    }
                }
            }

        })
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = modAdapter

        // Favorites are loaded after a short delay, only if the fragment is still attached
        Handler().postDelayed({
            if (isAdded){
                requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE

                modAdapter.list = viewModel.getFavs()
                modAdapter.notifyDataSetChanged()
            }
        }, 2000)
    }

}
