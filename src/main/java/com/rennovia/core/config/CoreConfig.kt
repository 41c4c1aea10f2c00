/*
 * Core-wide settings handed to every adapter's initialize call.
 */
package com.rennovia.core.config

data class CoreConfig(val personalizedAds: Boolean)
