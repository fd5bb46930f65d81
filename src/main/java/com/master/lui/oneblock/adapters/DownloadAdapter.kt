/*
 * Shows a list of Download entries as item_download rows and sends each row's button taps back
 * through DownloadListener. onBindViewHolder reads the entry's download flag to pick both the
 * button label and which listener method runs. A row switches from "Download Mod" to "Done" only
 * after its list entry's flag changes and the row is bound again.
 */
package com.master.lui.oneblock.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.master.lui.oneblock.R
import com.master.lui.oneblock.model.Download

class DownloadAdapter(
    var context: Context,
    var list: java.util.ArrayList<Download>,
    var listener: DownloadListener
) : RecyclerView.Adapter<DownloadAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(context).inflate(
                R.layout.item_download, parent, false
            )
        )
    }

    override fun getItemCount(): Int {
        // The count reads the shared list directly, so changes to the list appear only after the
        // adapter is notified.
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]
        // Both branches set a new click listener, so a recycled holder never keeps the callback of
        // the row it showed before.
        if (item.download) {
            holder.textDownload.text = "Done"
            holder.download.setOnClickListener {
                listener.onDone(item, position)
            }
        } else {
            holder.textDownload.text = "Download Mod"
            holder.download.setOnClickListener {
                listener.onDownload(item, position)
            }
        }
        holder.name.text = item.title

    }

    interface DownloadListener {
        fun onDownload(item: Download, position: Int)
        fun onDone(item: Download, position: Int)
    }

    /**
     * Looks up the three views once for each inflated row, so binding doesn't search the view tree
     * again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name = view.findViewById<TextView>(R.id.item_name)
        val textDownload = view.findViewById<TextView>(R.id.item_text_download)
        val download = view.findViewById<LinearLayout>(R.id.item_download)
    }

}
