/*
 * Outcome an adapter reports through its initialize callback: ready, or failed with a reason.
 */
package com.rennovia.core.init

sealed interface ModuleStatus {
    data object Ready : ModuleStatus

    data class Failed(val reason: String) : ModuleStatus
}
