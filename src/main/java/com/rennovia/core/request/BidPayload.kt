/*
 * Request and result types for a bid. A BidPayload carries the targeting keywords, the modules
 * that supplied it and its extras. It may also hold a hook that takes the ad view and reports a
 * width and height.
 */
package com.rennovia.core.request

import android.view.View
import com.rennovia.core.adapters.ModuleId

enum class AdFormat { Banner, Interstitial, Rewarded, Video, Native }

data class AdSize(val width: Int, val height: Int)

data class BidPayload(
    val keywords: Map<String, String>,
    val source: BidPayloadSource,
    val extras: Map<String, Any>,
    val onBindingReady: ((View, (Int, Int) -> Unit) -> Unit)?,
)

data class BidPayloadSource(val playedBy: List<ModuleId>)
