// Stand-in for the Prebid Mobile SDK, which no registry here serves: only the members that the
// adapter calls. It keeps the settings and checks Prebid Server's status.
package org.prebid.mobile

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONArray
import org.prebid.mobile.api.data.InitializationStatus

object PrebidMobile {
    var account: String? = null
    var server: String? = null
    var timeout = 2000
    var factoryTimeout = 6000
    var gmaVersion: String? = null
    var headers: Map<String, String> = emptyMap()
    var shareGeo = false
    @Volatile private var initialized = false

    fun setPrebidServerAccountId(accountId: String) { account = accountId }
    fun setTimeoutMillis(millis: Int) { timeout = millis }
    fun setCreativeFactoryTimeout(millis: Int) { factoryTimeout = millis }
    /**
     * The Prebid SDK checks this version against the Google Mobile Ads versions it supports and
     * logs a mismatch; this stub only stores it.
     */
    fun checkGoogleMobileAdsCompatibility(version: String) { gmaVersion = version }
    fun setCustomHeaders(customHeaders: HashMap<String, String>) { headers = customHeaders }
    fun setShareGeoLocation(share: Boolean) { shareGeo = share }
    fun isSdkInitialized() = initialized

    internal fun connect(url: String) = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = timeout
        readTimeout = timeout
    }

    fun initializeSdk(context: Context, serverUrl: String, listener: (InitializationStatus) -> Unit) {
        server = serverUrl
        thread {
            initialized = runCatching {
                connect(serverUrl.replace("/openrtb2/auction", "/status")).responseCode == 200
            }.getOrDefault(false)
            listener(if (initialized) InitializationStatus.SUCCEEDED else InitializationStatus.FAILED)
        }
    }
}

object TargetingParams {
    var omidName: String? = null
    var omidVersion: String? = null

    fun setOmidPartnerName(name: String) { omidName = name }
    fun setOmidPartnerVersion(version: String) { omidVersion = version }
}

enum class ResultCode { SUCCESS, NO_BIDS, TIMEOUT, PREBID_SERVER_ERROR }

/** OpenRTB codes. */
object Signals {
    enum class Api(val code: Int) { MRAID_1(3), MRAID_2(5), MRAID_3(6), OMID_1(7) }

    enum class Placement(val code: Int) { InStream(1), Interstitial(5) }
}

data class AdSize(val width: Int, val height: Int)

private fun codes(api: List<Signals.Api>) = JSONArray(api.map { it.code })

class BannerParameters {
    internal val json = org.json.JSONObject()

    fun setApi(api: List<Signals.Api>) { json.put("api", codes(api)) }
    fun setAdSizes(sizes: Set<AdSize>) {
        json.put("format", JSONArray(sizes.map { org.json.JSONObject().put("w", it.width).put("h", it.height) }))
    }
}

class VideoParameters(mimes: List<String>) {
    internal val json = org.json.JSONObject().put("mimes", JSONArray(mimes))

    fun setPlacement(placement: Signals.Placement) { json.put("placement", placement.code) }
    fun setApi(api: List<Signals.Api>) { json.put("api", codes(api)) }
}
