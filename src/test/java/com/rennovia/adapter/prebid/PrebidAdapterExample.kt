/*
 * Runs the adapter end to end once against a local stub server. It initializes with the stub's
 * account and URL, waits for the module status, fetches a banner bid for two sizes, prints the
 * payload, then hands a WebView creative to the payload's binding hook. use closes the server when
 * the test body ends, even if a step throws.
 */
package com.rennovia.adapter.prebid

import android.webkit.WebView
import com.rennovia.core.adapters.AdapterBidRequest
import com.rennovia.core.config.CoreConfig
import com.rennovia.core.init.ModuleStatus
import com.rennovia.core.request.AdFormat
import com.rennovia.core.request.AdSize
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.prebid.server.PrebidServerStub
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Does the core's part against the Prebid Server stand-in: `mvn -q test -Dtest=PrebidAdapterExample`. */
@RunWith(RobolectricTestRunner::class)
class PrebidAdapterExample {
    @Test
    fun run(): Unit = PrebidServerStub("demo-account", setOf("banner-config")).use { server ->
        val context = RuntimeEnvironment.getApplication()
        val adapter = PrebidAdapter()
        val status = CompletableFuture<ModuleStatus>()
        // storedRequestId must match the stub's account, or every auction request is refused;
        // serverUrl points the SDK at the stub's auction endpoint.
        val adapterConfig = mapOf("storedRequestId" to "demo-account", "serverUrl" to server.url)
        adapter.initialize(context, CoreConfig(personalizedAds = false), adapterConfig, status::complete)
        // The status may arrive on another thread, so the future blocks here for up to ten seconds
        // and throws TimeoutException if it never completes.
        println("Module status: ${status.get(10, TimeUnit.SECONDS)}")

        val sizes = listOf(AdSize(300, 250), AdSize(320, 50))
        // fetchBid suspends, so runBlocking bridges it into this plain test; getOrThrow rethrows
        // any failure the Result carries.
        val payload = runBlocking {
            adapter.fetchBid(AdapterBidRequest("home", "home_top", AdFormat.Banner, sizes, "banner-config"))
        }.getOrThrow()
        println("Payload: ${payload.keywords}, ${payload.source}, ${payload.extras}")

        // The creative's URL carries an hb_size marker copied from the bid's own keyword, 300x250
        // for the first requested size, so the binding hook below can find a creative size and
        // print that resize.
        val creative = WebView(context).apply { loadUrl("data:text/html,<p>hb_size:${payload.keywords["hb_size"]}") }
        // The hook is null when there was no bid, and then nothing is bound.
        payload.onBindingReady?.invoke(creative) { width, height -> println("Resize: ${width}x$height") }
    }
}
