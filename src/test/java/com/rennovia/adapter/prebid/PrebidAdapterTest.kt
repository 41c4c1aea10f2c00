/*
 * Checks PrebidAdapter against a local PrebidServerStub that accepts the account "account" and
 * stores the config id "config"; the stub is closed after each test. Helpers initialize an adapter
 * and wait on its status callback, build bid requests from defaults, and read back the imp of
 * every request the stub recorded. Tests can therefore assert both on what the adapter sent and on
 * what it returned. PrebidMobile is a singleton, so the settings a test reads from it are shared
 * by every adapter in the process.
 */
package com.rennovia.adapter.prebid

import android.webkit.WebView
import android.widget.FrameLayout
import com.rennovia.core.RennoviaError
import com.rennovia.core.adapters.AdapterBidRequest
import com.rennovia.core.adapters.ModuleId
import com.rennovia.core.config.CoreConfig
import com.rennovia.core.init.ModuleStatus
import com.rennovia.core.request.AdFormat
import com.rennovia.core.request.AdSize
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.prebid.mobile.PrebidMobile
import org.prebid.server.PrebidServerStub
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrebidAdapterTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = PrebidServerStub("account", setOf("config"))

    @After
    fun stopServer() = server.close()

    /**
     * Blocks up to ten seconds for the callback; a missing callback fails the test with
     * TimeoutException.
     */
    private fun PrebidAdapter.init(adapterConfig: Map<String, Any>, personalizedAds: Boolean = true): ModuleStatus {
        val status = CompletableFuture<ModuleStatus>()
        initialize(context, CoreConfig(personalizedAds), adapterConfig, status::complete)
        return status.get(10, TimeUnit.SECONDS)
    }

    /**
     * Asserts Ready first. Passing any account other than "account" still initializes, but the
     * stub rejects that account's auctions with status 400.
     */
    private fun ready(account: String = "account") = PrebidAdapter().apply {
        assertEquals(ModuleStatus.Ready, init(mapOf("storedRequestId" to account, "serverUrl" to server.url)))
    }

    private fun PrebidAdapter.bid(
        format: AdFormat,
        sizes: List<AdSize> = listOf(AdSize(300, 250)),
        configId: String? = "config",
        extras: Map<String, Any> = emptyMap(),
        adUnitId: String = "unit",
    ) = runBlocking { fetchBid(AdapterBidRequest(adUnitId, "slot", format, sizes, configId, extras)) }

    /**
     * Each recorded body holds a single imp, so taking index 0 gives one imp per request, in the
     * order the requests were sent.
     */
    private fun imps() = server.requests.map { it.first.getJSONArray("imp").getJSONObject(0) }

    @Test
    fun initializeSetsTheSdkAndReportsReady() {
        val adapter = PrebidAdapter()
        // Health stays false until initialization succeeds.
        assertEquals(false, adapter.healthReport().healthy)
        val settings = mapOf("timeout" to 1500, "omidPartnerName" to "Rennovia", "omidPartnerVersion" to "1.2")
        // personalizedAds is false here, which is checked below to leave geo sharing off.
        val status = adapter.init(settings + ("storedRequestId" to "account") + ("serverUrl" to server.url), false)
        assertEquals(listOf(ModuleStatus.Ready, true, false), listOf(status, adapter.healthReport().healthy, PrebidMobile.shareGeo))

        adapter.bid(AdFormat.Banner)
        val (body, headers) = server.requests.single()
        // The remote settings reach the wire: timeout 1500 becomes tmax, and the OMID partner name
        // and version go out as omidpn and omidpv.
        assertEquals(listOf("account", 1500, "Rennovia", "1.2"), listOf("account", "tmax", "omidpn", "omidpv").map(body::get))
        // The adapter sends a version header on every request; here its value is "unknown".
        assertEquals("unknown", headers.getFirst("X-Rennovia-Version"))
    }

    @Test
    fun initializeFailsWithoutStoredRequestIdOrServer() {
        val timeout = PrebidMobile.timeout
        val config = mapOf<String, Any>("serverUrl" to server.url, "timeout" to timeout + 1)
        val failed = ModuleStatus.Failed("Prebid storedRequestId missing from remote config")
        // A missing id and a blank " " fail with the same message.
        assertEquals(listOf(failed, failed), listOf(config, config + ("storedRequestId" to " ")).map { PrebidAdapter().init(it) })
        // The config also asked for timeout + 1; the unchanged timeout shows that a rejected
        // config applies none of its settings.
        assertEquals(timeout, PrebidMobile.timeout)

        val adapter = PrebidAdapter()
        // With the server stopped, the status check cannot connect, and the SDK's FAILED status
        // becomes the failure reason.
        server.close()
        assertEquals(ModuleStatus.Failed("FAILED"), adapter.init(mapOf("storedRequestId" to "account", "serverUrl" to server.url)))
        assertEquals(false, adapter.healthReport().healthy)
    }

    @Test
    fun bannerBidMapsToPayload() {
        val sizes = listOf(AdSize(300, 250), AdSize(320, 50))
        // A gpid in the request extras passes straight through to the imp.
        val payload = ready().bid(AdFormat.Banner, sizes, extras = mapOf("gpid" to "/home/top")).getOrThrow()
        val imp = imps().single()
        assertEquals(listOf("/home/top", "config"), listOf(imp["gpid"], imp["configId"]))
        // api [3,5,6,7] are the MRAID 1, 2, 3 and OMID 1 codes, and formats keep the order of the
        // requested sizes.
        assertEquals("""{"api":[3,5,6,7],"format":[{"w":300,"h":250},{"w":320,"h":50}]}""", imp["banner"].toString())

        // The stub prices the first size by area: 300 × 250 / 100000 gives 0.75.
        assertEquals(listOf("0.75", "300x250"), listOf(payload.keywords["hb_pb"], payload.keywords["hb_size"]))
        assertEquals(listOf(ModuleId("prebid")), payload.source.playedBy)
        // The stub's exp of 300 appears as the Int 300 under expSeconds.
        assertEquals(listOf("SUCCESS", 300), listOf(payload.extras["resultCode"], payload.extras["expSeconds"]))
        assertEquals(setOf("win", "imp"), (payload.extras["events"] as Map<*, *>).keys)
    }

    @Test
    fun otherFormatsReachTheServerWithTheirFlags() {
        val adapter = ready()
        // Empty size lists are accepted for these formats, unlike Banner, which fails on them.
        for (format in listOf(AdFormat.Interstitial, AdFormat.Video, AdFormat.Rewarded)) adapter.bid(format, emptyList())
        val (interstitial, inStream, rewarded) = imps()
        assertTrue(interstitial.getBoolean("instl") && interstitial.has("banner"))
        // In-stream video asks for mp4, placement 1 and api [7]; org.json escapes the slash in the
        // MIME type.
        assertEquals("""{"mimes":["video\/mp4"],"placement":1,"api":[7]}""", inStream["video"].toString())
        // Rewarded sends rwdd true and a video placement of 5, the interstitial code.
        assertEquals(listOf(true, 5), listOf(rewarded["rwdd"], rewarded.getJSONObject("video")["placement"]))
    }

    @Test
    fun noBidsSucceedsWithoutBindingAndServerErrorFails() {
        // "unknown" is not a stored config id, so the stub returns no bids. The result still
        // succeeds, with NO_BIDS, empty keywords and no binding hook.
        val noBid = ready().bid(AdFormat.Banner, configId = "unknown").getOrThrow()
        assertEquals(listOf("NO_BIDS", emptyMap<String, String>(), null), listOf(noBid.extras["resultCode"], noBid.keywords, noBid.onBindingReady))

        // The stub answers 400 for an unknown account, which surfaces as BiddingFailed carrying
        // the adapter name and the result code's name.
        val error = ready("other-account").bid(AdFormat.Banner).exceptionOrNull() as RennoviaError.BiddingFailed
        assertEquals("prebid" to "PREBID_SERVER_ERROR", error.adapter to error.reason)
    }

    @Test
    fun invalidRequestsFailBeforeTheServer() {
        // Bidding before initialization fails with NotInitialized.
        assertEquals(RennoviaError.NotInitialized, PrebidAdapter().bid(AdFormat.Banner).exceptionOrNull())
        val adapter = ready()
        // A blank configId, a banner without sizes and the Native format are each rejected, and
        // the check after this shows none of them reached the server.
        val failures = listOf(adapter.bid(AdFormat.Banner, configId = " "), adapter.bid(AdFormat.Banner, emptyList()), adapter.bid(AdFormat.Native))
        assertTrue(failures.all { it.exceptionOrNull() is RennoviaError.InvalidConfiguration })
        assertTrue(server.requests.isEmpty())
    }

    @Test
    fun gpidFallsBackToAdUnitCounter() {
        val adapter = ready()
        // A blank gpid counts as absent, so both requests fall back to the ad unit id plus a
        // counter: first _0, then _1.
        adapter.bid(AdFormat.Banner, extras = mapOf("gpid" to " "), adUnitId = "gpid-unit")
        adapter.bid(AdFormat.Banner, adUnitId = "gpid-unit")
        assertEquals(listOf("gpid-unit_0", "gpid-unit_1"), imps().map { it["gpid"] })
    }

    @Test
    fun bindingResizesToTheCreativeSizeOnly() {
        val onBindingReady = ready().bid(AdFormat.Banner).getOrThrow().onBindingReady!!
        val resizes = mutableListOf<Pair<Int, Int>>()
        val creative = WebView(context).apply { loadUrl("data:text/html,<p>hb_size:320x50") }
        // The creative is found inside a FrameLayout, and the resize uses its marker, 320x50, not
        // the bid's 300x250.
        onBindingReady(FrameLayout(context).apply { addView(creative) }) { w, h -> resizes += w to h }
        // A WebView without an hb_size marker yields no resize, so only one entry is recorded.
        onBindingReady(WebView(context).apply { loadUrl("data:text/html,<p>300x250") }) { w, h -> resizes += w to h }
        assertEquals(listOf(320 to 50), resizes)
    }
}
