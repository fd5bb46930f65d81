/*
 * Shows each Image in list as an item_image row, loading its url with Glide. There is one view
 * type and no click handling, and list is read on every bind, so callers must notify the adapter
 * after changing it.
 */
package com.master.lui.oneblock.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.master.lui.oneblock.R
import com.master.lui.oneblock.model.Image

class PhotoAdapter(var context: Context, var list: ArrayList<Image>) :
    RecyclerView.Adapter<PhotoAdapter.ViewHolder>() {
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image = view.findViewById(R.id.item_image) as ImageView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_image, parent, false))
    }

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]
        // Skipping the memory cache makes a rebound row fetch its image again instead of reusing
        // an in-memory bitmap.
        Glide.with(context).load(item.url).skipMemoryCache(true).into(holder.image)
    }
}
