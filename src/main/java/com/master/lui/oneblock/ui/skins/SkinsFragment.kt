/*
 * Shows skins in a two-column grid, loads the first page when the fragment starts, and appends
 * further pages as the list is scrolled. Pages come from a shared view model as observable results
 * and are handed to SkinAdapter. The adapter's callbacks open SkinActivity for an item or add or
 * remove the item as a favorite through the view model's database provider. One refresh flag is
 * set before each request and cleared when its result arrives, and the scroll listener reads that
 * flag as its loading state.
 */
package com.master.lui.oneblock.ui.skins

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.master.lui.oneblock.App
import com.master.lui.oneblock.BaseViewModelFactory
import com.master.lui.oneblock.LinearScrollListener
import com.master.lui.oneblock.MainActivity
import com.master.lui.oneblock.MainViewModel
import com.master.lui.oneblock.R
import com.master.lui.oneblock.adapters.SkinAdapter
import com.master.lui.oneblock.model.Mod

class SkinsFragment : Fragment() {


    /**
     * Built on first access and scoped to this fragment; the factory passes the hosting activity
     * to the view model.
     */
    val viewModel: MainViewModel by lazy {
        ViewModelProviders.of(
            this,
            BaseViewModelFactory {
                MainViewModel(requireActivity())
            }).get(MainViewModel::class.java)
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_home, container, false)
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        App.showInter(requireActivity()) {

        }
        requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = GridLayoutManager(requireContext(), 2).apply {
                orientation = GridLayoutManager.VERTICAL
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    // the first item spans both columns
                    override fun getSpanSize(position: Int): Int {
                        return if (adapter != null && position == 0) spanCount else 1
                    }

                }

            }
            adapter = SkinAdapter(
                requireContext(),
                arrayListOf(),
                object : SkinAdapter.OnShowDialog {
                    override fun onShow(item: Mod) {
                        SkinActivity.showActivity(requireActivity() as MainActivity, item)
                    }

                    override fun actionItem(item: Mod, position: Int) {
                        // The item's favorite flag at callback time decides the action: true
                        // stores the item and false removes it.
                        if (item.fav)
                            viewModel.dbProvider.insert(item)
                        else
                            viewModel.dbProvider.delete(item)
                    }
                })

            // This must follow the layoutManager assignment above, because it reads that manager
            // back. The cast holds because GridLayoutManager is a LinearLayoutManager.
            setOnScrollListener(object :
                LinearScrollListener(requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager as LinearLayoutManager) {
                override fun loadMoreItems() {
                    getNext()
                }

                override fun isLoading(): Boolean {
                    return refresh
                }


            })
        }
        // This is set before observing, so the listener treats the first page as still loading.
        refresh = true
        viewModel.getSkins().observe(viewLifecycleOwner) {
            refresh = false
            requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            val rv = requireView().findViewById<RecyclerView>(R.id.recyclerView) ?: return@observe

            (rv.adapter as SkinAdapter?)?.apply {
                // Outside de the first row is the ad slot, which hides its card: a blank item
                // heads the list there.
                if (!App.isDe) it.add(0, Mod())
                // The emitted list replaces the adapter's list outright, so every row is redrawn.
                list = it
                notifyDataSetChanged()
            }
        }
    }

    /**
     * This is shared by the first load, getNext and the scroll listener.
     */
    var refresh = false
    fun getNext() {
        refresh = true
        viewModel.getNextSkins().observe(viewLifecycleOwner) {
            refresh = false
            val rv = requireView().findViewById<RecyclerView>(R.id.recyclerView) ?: return@observe
            (rv.adapter as SkinAdapter?)?.apply {
                // With 21 rows and 20 new ones, pos is 21, and only rows 21 to 40 are announced as
                // inserted.
                val pos = list.size
                list.addAll(it)
                notifyItemRangeInserted(pos, it.size)
            }
        }

    }
}
