/*
 * Binds a list of Mod entries to item_mod rows in a RecyclerView, showing each title, image,
 * favourite state and an update label. Row taps and favourite taps go to an OnShowDialog listener.
 * Only the first row shows the native ad template. The adapter-level nativeAd field is shared
 * across binds: once it is set, either by the constructor or by the first successful load, later
 * binds of row 0 reuse it. Favourite taps change the Mod objects held in list directly.
 */
package com.master.lui.oneblock.adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.nativead.NativeAd
import com.master.lui.oneblock.App
import com.master.lui.oneblock.R
import com.master.lui.oneblock.model.Mod
import com.yandex.metrica.YandexMetrica
import java.text.SimpleDateFormat
import java.util.Date
import nativetemplates.TemplateView

class ModAdapter(
    var context: Context,
    var nativeAd: NativeAd?,
    var list: ArrayList<Mod>,
    var listener: OnShowDialog
) :
    RecyclerView.Adapter<ModAdapter.ViewHolder>() {
    /**
     * Finds every child view once per inflated row, so each bind only sets content. All ids must
     * resolve in the inflated row, or the non-null casts fail when the holder is created.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title = view.findViewById(R.id.item_title) as TextView
        val update = view.findViewById(R.id.itemUpdate) as TextView
        val image = view.findViewById(R.id.item_image) as ImageView
        var nativeAd: NativeAd? = null
        val template = view.findViewById(com.master.lui.furniture.R.id.nativeAd) as TemplateView
        val fav = view.findViewById(R.id.itemFav) as ImageView

        init {
            nativeAd?.setOnPaidEventListener(object : OnPaidEventListener {
                override fun onPaidEvent(adValue: AdValue) {
                }
            })
        }


    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_mod, parent, false))
    }

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]
        holder.title.text = item.title
        // Skipping Glide's memory cache means a rebound row loads its image again instead of
        // reusing an in-memory bitmap.
        Glide.with(context).load(item.image).skipMemoryCache(true).into(holder.image)

        // The same fixed tint is applied whichever favourite icon is shown.
        holder.fav.setColorFilter(Color.parseColor("#cccccc"))

        if (item.fav) {
            holder.fav.setImageResource(R.mipmap.fav)
        } else {
            holder.fav.setImageResource(R.mipmap.fav_empty)
        }

        // The tap flips the flag on the shared Mod and updates the icon before calling the
        // listener, so the listener sees the new value. The position passed is the one captured
        // when this row was bound.
        holder.fav.setOnClickListener {
            item.fav = !item.fav
            if (item.fav) {
                holder.fav.setImageResource(R.mipmap.fav)
            } else {
                holder.fav.setImageResource(R.mipmap.fav_empty)
            }
            listener.actionItem(item, position)

        }

        // The label comes from the device's current date at bind time, formatted day.month.year in
        // the default locale, not from any field of the item.
        val pattern = "dd.MM.yyyy"
        val simpleDateFormat = SimpleDateFormat(pattern)
        val date = simpleDateFormat.format(Date())
        holder.update.text = "Updated $date"

        holder.itemView.setOnClickListener {
            listener.onShow(item)
        }

        // Row 0 doubles as the ad slot. Every other row hides the template so that a recycled
        // holder which once showed the ad does not keep it visible.
        if (position == 0) {
            holder.template.visibility = View.VISIBLE
            if (nativeAd != null) {
                holder.template?.setNativeAd(nativeAd)
            } else {
                // With no cached ad, the trailing lambda's value is shown as a custom ad. Non-null
                // results from the returned observable are stored in nativeAd and shown, so later
                // binds of row 0 take the cached branch.
                App.loadNative(
                    context,
                    R.string.nativ_spisok,
                    "click1_menu",
                    "show1_menu"
                ) { nativ ->
                    holder.template?.setCustomNativeAd(nativ)
                }.observeForever { res ->
                    if (position == 0) {
                        YandexMetrica.reportEvent("natPosition-${position}")
                    }
                    if (res != null) {
                        nativeAd = res
                        holder.template?.setNativeAd(res)
                    }
                }
            }
        } else {
            holder.template.visibility = View.GONE
        }
    }

    interface OnShowDialog {
        fun onShow(item: Mod)
        fun actionItem(item: Mod, position: Int)
    }
}
