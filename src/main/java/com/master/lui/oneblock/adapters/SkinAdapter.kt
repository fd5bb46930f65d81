/*
 * Binds Mod entries to item_skin cards showing a title, an image and a favourite toggle,
 * forwarding row and favourite taps to OnShowDialog. When App.isDe is false, row 0 becomes an ad
 * slot: its card is hidden and a native ad template is shown in its place, so the first Mod's card
 * is not visible. Otherwise every row shows its card. A loaded ad is cached per holder in
 * holder.nativeAd rather than per adapter.
 */
package com.master.lui.oneblock.adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.gms.ads.nativead.NativeAd
import com.master.lui.oneblock.App
import com.master.lui.oneblock.R
import com.master.lui.oneblock.model.Mod
import nativetemplates.TemplateView

class SkinAdapter(
    var context: Context,
    var list: ArrayList<Mod>,
    var listener: OnShowDialog
) : RecyclerView.Adapter<SkinAdapter.ViewHolder>() {
    /**
     * The casts assume every id exists in item_skin; a missing view fails when the holder is
     * created.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title = view.findViewById(R.id.item_title) as TextView
        val image = view.findViewById(R.id.item_image) as ImageView
        val template = view.findViewById(com.master.lui.furniture.R.id.nativeAd) as TemplateView
        var nativeAd: NativeAd? = null
        val card = view.findViewById(R.id.itemCard) as CardView
        val fav = view.findViewById(R.id.itemFav) as ImageView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_skin, parent, false))
    }

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]
        holder.title.text = item.title
        // Loads imageUrl, and skips Glide's memory cache, so a rebound row fetches the image
        // again.
        Glide.with(context).load(item.imageUrl).skipMemoryCache(true).into(holder.image)

        holder.fav.setColorFilter(Color.parseColor("#cccccc"))

        if (item.fav) {
            holder.fav.setImageResource(R.mipmap.fav)
        } else {
            holder.fav.setImageResource(R.mipmap.fav_empty)
        }

        // Flips the shared Mod's flag and updates the icon before notifying the listener with the
        // position captured at bind time.
        holder.fav.setOnClickListener {
            item.fav = !item.fav
            if (item.fav) {
                holder.fav.setImageResource(R.mipmap.fav)
            } else {
                holder.fav.setImageResource(R.mipmap.fav_empty)
            }
            listener.actionItem(item, position)

        }

        holder.itemView.setOnClickListener {
            listener.onShow(item)
        }

        // Each branch that shows the card also hides the template, and the reverse. A recycled
        // holder needs both set, since a row 0 bind hid its card.
        if (!App.isDe) {
            if (position == 0) {
                holder.template.visibility = View.VISIBLE
                holder.card.visibility = View.GONE
                // Only a holder that already loaded an ad while bound at row 0 reuses it. A fresh
                // holder bound to row 0 starts a new load.
                if (holder.nativeAd != null) {
                    holder.template?.setNativeAd(holder.nativeAd)
                } else {
                    // Passes two event names and no ad unit resource. The trailing lambda's value
                    // is shown as a custom ad, and non-null observed results are kept on the
                    // holder and shown.
                    App.loadNative(context, "click7_all", "show7_all") { nativ ->
                        holder.template?.setCustomNativeAd(nativ)
                    }.observeForever { res ->
                        if (res != null) {
                            holder.nativeAd = res
                            holder.template?.setNativeAd(res)
                        }
                    }
                }
            } else {
                holder.template.visibility = View.GONE
                holder.card.visibility = View.VISIBLE
            }
        } else {
            holder.template.visibility = View.GONE
            holder.card.visibility = View.VISIBLE
        }
    }

    interface OnShowDialog {
        fun onShow(item: Mod)
        fun actionItem(item: Mod, position: Int)
    }
}
