/*
 * Defines the contract a bid source implements. initialize reports readiness once, through a
 * callback taking a ModuleStatus, and healthReport exposes the current health. The suspending
 * fetchBid turns an AdapterBidRequest into a BidPayload, or into a failure wrapped in a Result.
 * The small value types beside it identify an adapter and give its init priority.
 */
package com.rennovia.core.adapters

import android.content.Context
import com.rennovia.core.config.CoreConfig
import com.rennovia.core.init.ModuleStatus
import com.rennovia.core.request.AdFormat
import com.rennovia.core.request.AdSize
import com.rennovia.core.request.BidPayload

interface BiddingAdapter {
    val id: ModuleId
    val priority: InitPriority
    val isRequiredForAds: Boolean

    fun initialize(
        context: Context,
        config: CoreConfig,
        adapterConfig: Map<String, Any>,
        callback: (ModuleStatus) -> Unit,
    )

    fun shutdown()

    fun healthReport(): ModuleHealth

    suspend fun fetchBid(request: AdapterBidRequest): Result<BidPayload>
}

data class AdapterBidRequest(
    val adUnitId: String,
    val adSlot: String,
    val format: AdFormat,
    val sizes: List<AdSize>,
    val configId: String?,
    val extras: Map<String, Any> = emptyMap(),
)

enum class InitPriority { Optional }

data class ModuleHealth(val healthy: Boolean)

data class ModuleId(val value: String)
