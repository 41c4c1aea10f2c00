// Stand-in for the Prebid Mobile SDK (see PrebidMobile.kt): reads a creative's size from the
// `hb_size:WxH` marker in a WebView's URL.
package org.prebid.mobile.addendum

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

class PbFindSizeError(val description: String)

object AdViewUtils {
    interface PbFindSizeListener {
        fun success(width: Int, height: Int)

        fun failure(error: PbFindSizeError)
    }

    private val marker = Regex("hb_size:(\\d+)x(\\d+)")

    fun findPrebidCreativeSize(adView: View, listener: PbFindSizeListener) {
        // The Prebid SDK searches the WebView's loaded HTML for hb_size; this stub checks only its
        // URL.
        val size = webViews(adView).firstNotNullOfOrNull { marker.find(it.url.orEmpty()) }
        if (size == null) listener.failure(PbFindSizeError("No hb_size marker in the ad view"))
        else listener.success(size.groupValues[1].toInt(), size.groupValues[2].toInt())
    }

    private fun webViews(view: View): Sequence<WebView> = when (view) {
        is WebView -> sequenceOf(view)
        is ViewGroup -> (0 until view.childCount).asSequence().flatMap { webViews(view.getChildAt(it)) }
        else -> emptySequence()
    }
}
