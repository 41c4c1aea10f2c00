// Stand-in for the Prebid Mobile SDK (see PrebidMobile.kt): posts a request, reads the bid back.
package org.prebid.mobile.api.original

import java.net.SocketTimeoutException
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.prebid.mobile.BannerParameters
import org.prebid.mobile.PrebidMobile
import org.prebid.mobile.ResultCode
import org.prebid.mobile.TargetingParams
import org.prebid.mobile.VideoParameters
import org.prebid.mobile.api.data.BidInfo

fun interface OnFetchDemandResult {
    fun onComplete(bidInfo: BidInfo)
}

class PrebidRequest {
    internal val json = JSONObject()

    fun setGpid(gpid: String) { json.put("gpid", gpid) }
    fun setBannerParameters(parameters: BannerParameters) { json.put("banner", parameters.json) }
    fun setVideoParameters(parameters: VideoParameters) { json.put("video", parameters.json) }
    fun setInterstitial(interstitial: Boolean) { json.put("instl", interstitial) }
    fun setRewarded(rewarded: Boolean) { json.put("rwdd", rewarded) }
}

open class PrebidAdUnit(private val configId: String) {
    @Volatile private var destroyed = false

    fun fetchDemand(request: PrebidRequest, listener: OnFetchDemandResult) {
        thread {
            val bidInfo = runCatching { auction(request) }.getOrElse {
                BidInfo(if (it is SocketTimeoutException) ResultCode.TIMEOUT else ResultCode.PREBID_SERVER_ERROR)
            }
            if (!destroyed) listener.onComplete(bidInfo)
        }
    }

    open fun destroy() { destroyed = true }

    private fun auction(request: PrebidRequest): BidInfo {
        // The Prebid SDK sends a full OpenRTB request that names the config id as a stored request
        // under imp.ext.prebid. This stub instead posts a flat body, with configId on the imp and
        // the account, tmax and OMID fields at the top level.
        val body = JSONObject()
            .put("account", PrebidMobile.account)
            .put("tmax", PrebidMobile.timeout)
            .put("omidpn", TargetingParams.omidName)
            .put("omidpv", TargetingParams.omidVersion)
            .put("imp", JSONArray().put(request.json.put("configId", configId)))
        val connection = PrebidMobile.connect(PrebidMobile.server!!)
        connection.requestMethod = "POST"
        connection.doOutput = true
        PrebidMobile.headers.forEach(connection::setRequestProperty)
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        if (connection.responseCode != 200) return BidInfo(ResultCode.PREBID_SERVER_ERROR)
        val reply = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        val bid = reply.optJSONArray("bids")?.optJSONObject(0) ?: return BidInfo(ResultCode.NO_BIDS)
        return BidInfo(
            ResultCode.SUCCESS,
            bid.getJSONObject("targeting").toMap(),
            bid.optDouble("exp").takeUnless { it.isNaN() },
            bid.optString("nativeCacheId", null),
            bid.optJSONObject("events")?.toMap(),
        )
    }

    private fun JSONObject.toMap() = keys().asSequence().associateWith { getString(it) }
}
