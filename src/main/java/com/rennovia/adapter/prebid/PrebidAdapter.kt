/*
 * Connects the Prebid Mobile SDK to the core bidding-adapter contract. initialize applies the
 * adapter config map to global SDK settings, starts the SDK and reports Ready or Failed through
 * its callback. That outcome sets a flag that gates fetchBid and healthReport. fetchBid checks the
 * request, builds a format-specific PrebidRequest and suspends on a one-shot ad unit until its
 * demand callback yields a BidInfo, which is mapped to a BidPayload. GPIDs come from the request
 * extras or from a per-ad-unit counter shared by all instances.
 */
package com.rennovia.adapter.prebid

import android.content.Context
import android.view.View
import com.rennovia.core.RennoviaError
import com.rennovia.core.adapters.AdapterBidRequest
import com.rennovia.core.adapters.BiddingAdapter
import com.rennovia.core.adapters.InitPriority
import com.rennovia.core.adapters.ModuleHealth
import com.rennovia.core.adapters.ModuleId
import com.rennovia.core.config.CoreConfig
import com.rennovia.core.init.ModuleStatus
import com.rennovia.core.request.AdFormat
import com.rennovia.core.request.BidPayload
import com.rennovia.core.request.BidPayloadSource
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.prebid.mobile.BannerParameters
import org.prebid.mobile.PrebidMobile
import org.prebid.mobile.ResultCode
import org.prebid.mobile.Signals
import org.prebid.mobile.TargetingParams
import org.prebid.mobile.VideoParameters
import org.prebid.mobile.addendum.AdViewUtils
import org.prebid.mobile.addendum.PbFindSizeError
import org.prebid.mobile.api.data.BidInfo
import org.prebid.mobile.api.data.InitializationStatus
import org.prebid.mobile.api.original.OnFetchDemandResult
import org.prebid.mobile.api.original.PrebidAdUnit
import org.prebid.mobile.api.original.PrebidRequest

/**
 * Bidding adapter that fetches bids via the Prebid Mobile SDK.
 *
 * Adapter config keys:
 *   - storedRequestId → Prebid Server account id (required)
 *   - serverUrl       → Prebid Server auction endpoint
 *   - timeout         → ms
 */
internal class PrebidAdapter : BiddingAdapter {
    override val id: ModuleId = ModuleId("prebid")
    override val priority: InitPriority = InitPriority.Optional
    override val isRequiredForAds: Boolean
        get() = false

    /**
     * Only the SDK initialization callback sets this, so it stays false until that callback runs
     * and after any failure.
     */
    private var initialized = false

    override fun initialize(
        context: Context,
        config: CoreConfig,
        adapterConfig: Map<String, Any>,
        callback: (ModuleStatus) -> Unit,
    ) {
        // The stored request id is passed to the SDK as the Prebid Server account id.
        // Required — initialization fails without it.
        val storedRequestId = adapterConfig["storedRequestId"] as? String
        // A missing key, a non-String value and a blank string all fail here, before any global
        // SDK setting has been changed.
        if (storedRequestId.isNullOrBlank()) {
            callback(ModuleStatus.Failed("Prebid storedRequestId missing from remote config"))
            return
        }
        PrebidMobile.setPrebidServerAccountId(storedRequestId)

        // A non-String serverUrl value is treated as absent, so the fixed default endpoint is
        // used.
        val serverUrl = adapterConfig["serverUrl"] as? String
            ?: "https://prebid-server.example/openrtb2/auction"

        (adapterConfig["timeout"] as? Int)?.let { PrebidMobile.setTimeoutMillis(it) }
        (adapterConfig["creativeFactoryTimeout"] as? Int)?.let { PrebidMobile.setCreativeFactoryTimeout(it) }

        (adapterConfig["omidPartnerName"] as? String)?.let { TargetingParams.setOmidPartnerName(it) }
        (adapterConfig["omidPartnerVersion"] as? String)?.let { TargetingParams.setOmidPartnerVersion(it) }

        // Reflection lets this work whether or not Google Mobile Ads is on the classpath: a
        // missing class or method is caught by runCatching and yields null.
        val gmaVersion = runCatching {
            Class.forName("com.google.android.gms.ads.MobileAds")
                .getDeclaredMethod("getVersion")
                .invoke(null)?.toString()
        }.getOrNull()
        // When the version cannot be read, the compatibility check is skipped rather than failing
        // initialization.
        if (gmaVersion != null) {
            PrebidMobile.checkGoogleMobileAdsCompatibility(gmaVersion)
        }

        PrebidMobile.setCustomHeaders(hashMapOf("X-Rennovia-Version" to "unknown"))

        // Location sharing follows the core personalized-ads setting, so turning off
        // personalization also stops geo sharing.
        PrebidMobile.setShareGeoLocation(config.personalizedAds)

        // Readiness is taken from isSdkInitialized() rather than from the status value, which only
        // supplies the failure message.
        PrebidMobile.initializeSdk(context, serverUrl) { status: InitializationStatus ->
            initialized = PrebidMobile.isSdkInitialized()
            callback(
                if (initialized) ModuleStatus.Ready
                else ModuleStatus.Failed(status.name),
            )
        }
    }

    override fun shutdown() {}

    /**
     * Healthy once the initialize callback has reported the SDK as initialized.
     */
    override fun healthReport(): ModuleHealth = ModuleHealth(healthy = initialized)

    override suspend fun fetchBid(request: AdapterBidRequest): Result<BidPayload> {
        // Before the initialize callback has reported success, every request fails at once without
        // touching the SDK.
        if (!initialized) return Result.failure(RennoviaError.NotInitialized)

        val configId = request.configId?.takeIf { it.isNotBlank() }
            ?: return Result.failure(RennoviaError.InvalidConfiguration("Prebid configId missing for slot ${request.adSlot}"))

        // Only banners need sizes here: an interstitial with an empty size list still passes and
        // gets an empty size set.
        if (request.sizes.isEmpty() && request.format == AdFormat.Banner) {
            return Result.failure(RennoviaError.InvalidConfiguration("Prebid banner request requires at least one size"))
        }

        val prebidRequest = PrebidRequest().apply {
            // buildGpid runs on every call, including calls that later fail for Native, so the
            // fallback counter still advances.
            setGpid(buildGpid(request))
            when (request.format) {
                AdFormat.Banner -> setBannerParameters(BannerParameters().apply {
                    setApi(listOf(
                        Signals.Api.MRAID_1,
                        Signals.Api.MRAID_2,
                        Signals.Api.MRAID_3,
                        Signals.Api.OMID_1,
                    ))
                    setAdSizes(request.sizes.map { org.prebid.mobile.AdSize(it.width, it.height) }.toSet())
                })
                AdFormat.Interstitial -> {
                    setInterstitial(true)
                    setBannerParameters(BannerParameters().apply {
                        setAdSizes(request.sizes.map { org.prebid.mobile.AdSize(it.width, it.height) }.toSet())
                    })
                }
                AdFormat.Video -> setVideoParameters(VideoParameters(listOf("video/mp4")).apply {
                    setPlacement(Signals.Placement.InStream)
                    setApi(listOf(Signals.Api.OMID_1))
                })
                AdFormat.Rewarded -> {
                    setRewarded(true)
                    setVideoParameters(VideoParameters(listOf("video/mp4")).apply {
                        setPlacement(Signals.Placement.Interstitial)
                        setApi(listOf(Signals.Api.OMID_1))
                    })
                }
                // Since apply is inline, this return exits fetchBid itself, and no ad unit is
                // created.
                AdFormat.Native -> return Result.failure(
                    RennoviaError.InvalidConfiguration("Prebid native bidding is not yet implemented"),
                )
            }
        }

        // fetchDemand is callback-based, so suspend until the callback fires.
        return suspendCancellableCoroutine { continuation ->
            val pbAdUnit = PrebidAdUnit(configId)
            // Guards against resuming the continuation twice if onComplete is delivered more than
            // once.
            val completed = AtomicBoolean(false)

            // When the calling coroutine is cancelled, the ad unit is released and any later
            // onComplete finds the continuation inactive.
            continuation.invokeOnCancellation { pbAdUnit.destroy() }

            pbAdUnit.fetchDemand(prebidRequest, object : OnFetchDemandResult {
                override fun onComplete(bidInfo: BidInfo) {
                    // Once the coroutine is cancelled, the result is dropped, but the ad unit is
                    // still destroyed below.
                    if (completed.compareAndSet(false, true) && continuation.isActive) {
                        continuation.resume(bidInfo.mapBidInfoToPayload())
                    }
                    // The ad unit is single-use: each fetchBid call creates its own unit and
                    // destroys it after its first result.
                    pbAdUnit.destroy()
                }
            })
        }
    }

    private fun BidInfo.mapBidInfoToPayload(): Result<BidPayload> {
        val isSuccessful = this.resultCode == ResultCode.SUCCESS
        // NO_BIDS counts as a successful auction with empty or partial keywords. Every other
        // result code becomes a BiddingFailed error carrying the code name.
        return when (resultCode) {
            ResultCode.SUCCESS,
            ResultCode.NO_BIDS -> {
                Result.success(
                    BidPayload(
                        keywords = targetingKeywords ?: emptyMap(),
                        source = BidPayloadSource(playedBy = listOf(id)),
                        extras = buildMap {
                            put("resultCode", resultCode.name)
                            // Converts the expiry to whole seconds by truncating it. For example,
                            // 299.9 becomes 299.
                            exp?.let { put("expSeconds", it.toInt()) }
                            nativeCacheId?.let { put("nativeCacheId", it) }
                            events?.let { put("events", it) }
                        },
                        onBindingReady = if (isSuccessful) {
                            { view: View, onResize: (Int, Int) -> Unit ->
                                view.findCreativeSize(onResize)
                            }
                        } else null
                    )
                )
            }
            else -> {
                Result.failure(RennoviaError.BiddingFailed("prebid", resultCode.name))
            }
        }
    }

    private fun View.findCreativeSize(onResize: (width: Int, height: Int) -> Unit) {
        // onResize is called only when the SDK finds a Prebid creative size in the view tree. A
        // failure leaves the view size unchanged.
        AdViewUtils.findPrebidCreativeSize(this, object : AdViewUtils.PbFindSizeListener {
            override fun success(width: Int, height: Int) {
                onResize(width, height)
            }

            override fun failure(error: PbFindSizeError) {
                // Do nothing
            }
        })
    }

    private fun buildGpid(request: AdapterBidRequest): String {
        // Prefer a caller-provided gpid.
        val provided = request.extras["gpid"] as? String
        // A caller-provided non-blank gpid is used unchanged and does not advance the counter.
        if (!provided.isNullOrBlank()) return provided

        // Fall back to the ad unit id with a per-ad-unit counter suffix.
        val counter = requestCounters.getOrPut(request.adUnitId) { AtomicInteger(0) }
        return "${request.adUnitId}_${counter.getAndIncrement()}"
    }

    /**
     * The counters belong to the companion, so they persist across adapter instances for the life
     * of the process and are never reset or removed.
     */
    companion object {
        /**
         * Per-adUnitId autoincrement counters for the GPID fallback.
         */
        private val requestCounters = ConcurrentHashMap<String, AtomicInteger>()
    }
}
