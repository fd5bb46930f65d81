// Stand-in for the native ad template view (nativetemplates.TemplateView), the ad slot in the layouts.
// It only displays ads: the ads SDK stand-in never delivers a NativeAd, so what it shows is the custom
// ad that the web API serves (title, description and button text), opening the ad's url when tapped.
package nativetemplates

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAd
import com.master.lui.oneblock.CustomNative

class TemplateView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private val title = TextView(context)
    private val desc = TextView(context)
    private val button = TextView(context)

    init {
        orientation = VERTICAL
        addView(title)
        addView(desc)
        addView(button)
    }

    /**
     * Ignores the ad, whereas the template's own setNativeAd fills its views from the ad's assets.
     */
    fun setNativeAd(ad: NativeAd?) {}

    fun setCustomNativeAd(ad: CustomNative) {
        title.text = ad.title
        desc.text = ad.desc
        button.text = ad.buttonText
        setOnClickListener { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ad.url))) }
    }
}
