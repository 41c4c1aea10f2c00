/*
 * Typed failures that extend Throwable so a Result can carry them: an uninitialized adapter, bad
 * configuration, or a failed bid.
 */
package com.rennovia.core

sealed class RennoviaError(message: String) : Throwable(message) {
    data object NotInitialized : RennoviaError("Adapter is not initialized")

    class InvalidConfiguration(message: String) : RennoviaError(message)

    class BiddingFailed(val adapter: String, val reason: String) : RennoviaError("$adapter bidding failed: $reason")
}
