// Stand-in for the Prebid Mobile SDK (see PrebidMobile.kt).
package org.prebid.mobile.api.data

import org.prebid.mobile.ResultCode

class BidInfo(
    val resultCode: ResultCode,
    val targetingKeywords: Map<String, String>? = null,
    val exp: Double? = null,
    val nativeCacheId: String? = null,
    val events: Map<String, String>? = null,
)

enum class InitializationStatus { SUCCEEDED, FAILED }
